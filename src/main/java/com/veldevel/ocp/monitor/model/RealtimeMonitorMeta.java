/*
 * Display metadata for one realtime metric, set whole by the constructor: its key, a readable
 * name, its unit, scope and description.
 */
package com.veldevel.ocp.monitor.model;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RealtimeMonitorMeta {

    private String metric;
    private String name;
    private String unit;
    private MetricScope scope;
    private String description;
}
