package com.veldevel.ocp.monitor.model;

import java.util.List;

import lombok.Data;

/** Whether a metric item exists, and the custom metric items whose expression reads it. */
@Data
public class CheckMetricItemRelationResult {

    private String metric;
    private boolean exists;
    private List<String> metricItems;
}
