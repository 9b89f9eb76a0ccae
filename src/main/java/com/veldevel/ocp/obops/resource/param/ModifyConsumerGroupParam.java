package com.veldevel.ocp.obops.resource.param;

import lombok.Data;

/** The new comment of a consumer group. */
@Data
public class ModifyConsumerGroupParam {

    private String comment;
}
