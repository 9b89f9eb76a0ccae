/*
 * One timed event of a cluster, by module and event name, with a description.
 */
package com.veldevel.ocp.obops.cluster.model;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ClusterResourceEvent {

    private LocalDateTime timestamp;

    private String module;

    private String event;

    private String description;
}
