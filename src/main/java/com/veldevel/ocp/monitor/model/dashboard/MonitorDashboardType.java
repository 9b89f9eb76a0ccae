package com.veldevel.ocp.monitor.model.dashboard;

/**
 * The file forms a dashboard is exported in: a Grafana dashboard model or the program's own JSON.
 */
public enum MonitorDashboardType {
    GRAFANA,
    OCP;

    /** The lower-case name, used in the export file name. */
    public String getValue() {
        return name().toLowerCase();
    }
}
