/*
 * The consumer group's new comment; null is sent as an empty comment.
 */
package com.veldevel.ocp.obops.resource.param;

import lombok.Data;

@Data
public class ModifyConsumerGroupParam {

    private String comment;
}
