/*
 * Describes one metric on a dashboard: its key, name, unit, description and query expression.
 */
package com.veldevel.ocp.monitor.model.dashboard;

import lombok.Data;

@Data
public class DashboardMetricMeta {

    private String metric;

    private String name;

    private String unit;

    private String description;

    private String expr;
}
