package com.veldevel.ocp.monitor.model;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A metric the realtime pages may ask for, as their pickers show it.
 */
@Data
@AllArgsConstructor
public class RealtimeMonitorMeta {

    private String metric;
    private String name;
    private String unit;
    private MetricScope scope;
    private String description;
}
