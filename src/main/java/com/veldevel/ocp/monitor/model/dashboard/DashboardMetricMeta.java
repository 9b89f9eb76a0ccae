package com.veldevel.ocp.monitor.model.dashboard;

import lombok.Data;

/**
 * A metric item a dashboard panel may show.
 */
@Data
public class DashboardMetricMeta {

    private String metric;

    private String name;

    private String unit;

    private String description;

    private String expr;
}
