/*
 * A consumer group's name and comment, as listed from DBA_RSRC_CONSUMER_GROUPS.
 */
package com.veldevel.ocp.obops.resource.model;

import lombok.Data;

@Data
public class ConsumerGroup {

    private String name;

    private String comment;
}
