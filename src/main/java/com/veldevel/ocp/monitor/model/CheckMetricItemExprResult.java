/*
 * Result of checking a metric item's expression: a validity flag, a message, two lists of series
 * names (one for missing series) and an optional value.
 */
package com.veldevel.ocp.monitor.model;

import java.util.List;

import lombok.Data;

@Data
public class CheckMetricItemExprResult {

    private boolean valid;
    private String message;
    private List<String> series;
    private List<String> missingSeries;
    private Double value;
}
