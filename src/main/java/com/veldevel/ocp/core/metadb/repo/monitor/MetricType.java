package com.veldevel.ocp.core.metadb.repo.monitor;

/** NORMAL metrics are shown on dashboards and realtime pages; INTERNAL ones only feed other metrics and alarms. */
public enum MetricType {
    /**
     * Stored by name in monitor_metric_item, so renaming a constant breaks old rows.
     */
    NORMAL,
    INTERNAL
}
