/*
 * One system event row: time, module and event, two name-value pairs, and rsSvrIp.
 */
package com.veldevel.ocp.obops.cluster.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class ClusterSystemEvent {

    private OffsetDateTime timestamp;

    private String module;

    private String event;

    private String name1;

    private String value1;

    private String name2;

    private String value2;

    private String rsSvrIp;
}
