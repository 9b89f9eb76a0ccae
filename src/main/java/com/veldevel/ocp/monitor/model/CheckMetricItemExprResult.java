package com.veldevel.ocp.monitor.model;

import java.util.List;

import lombok.Data;

/**
 * Whether an expression parses (else the parser's message), the series it reads, those never collected, and its
 * value on the current data.
 */
@Data
public class CheckMetricItemExprResult {

    private boolean valid;
    private String message;
    private List<String> series;
    private List<String> missingSeries;
    private Double value;
}
