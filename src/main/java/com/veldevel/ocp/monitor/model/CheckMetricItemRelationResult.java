/*
 * Says whether a metric exists and lists the metric items tied to it.
 */
package com.veldevel.ocp.monitor.model;

import java.util.List;

import lombok.Data;

@Data
public class CheckMetricItemRelationResult {

    private String metric;
    private boolean exists;
    private List<String> metricItems;
}
