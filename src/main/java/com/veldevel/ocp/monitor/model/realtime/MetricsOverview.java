/*
 * Counts of zones, servers, running servers, tenants and hosts, set by the constructor, with a map
 * of named metric values.
 */
package com.veldevel.ocp.monitor.model.realtime;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MetricsOverview {

    private int zoneCount;
    private int serverCount;
    private long runningServerCount;
    private long tenantCount;
    private long hostCount;
    private Map<String, Double> metrics;
}
