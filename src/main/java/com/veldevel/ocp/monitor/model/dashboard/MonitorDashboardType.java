package com.veldevel.ocp.monitor.model.dashboard;

public enum MonitorDashboardType {
    GRAFANA,
    OCP;

    /** The lower-case name, used in the export file name. */
    public String getValue() {
        // GRAFANA gives grafana, and OCP gives ocp.
        return name().toLowerCase();
    }
}
