package com.veldevel.ocp.monitor.model.realtime;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A cluster at a glance: its zones, servers (and running ones), tenants and hosts counted, and its metrics.
 */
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
