package com.veldevel.ocp.obops.resource.model;

import lombok.Data;

/**
 * A consumer group of a tenant's resource manager (DBA_RSRC_CONSUMER_GROUPS).
 */
@Data
public class ConsumerGroup {

    private String name;

    private String comment;
}
