package com.veldevel.ocp.obops.cluster.model;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;

/** An event of the cluster that changed its resources (a zone, server, unit or tenant added or dropped). */
@Data
@AllArgsConstructor
public class ClusterResourceEvent {

    /** When it happened, in the cluster's time. */
    private LocalDateTime timestamp;

    private String module;

    private String event;

    /** The event's values, as name=value pairs. */
    private String description;
}
