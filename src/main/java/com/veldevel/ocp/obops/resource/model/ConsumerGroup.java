package com.veldevel.ocp.obops.resource.model;

import lombok.Data;

/** A consumer group of a tenant's resource manager. */
@Data
public class ConsumerGroup {

    private String name;

    private String comment;
}
