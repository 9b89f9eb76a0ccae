package com.veldevel.ocp.perf.awr.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Report metrics as shown. */
public class Metric {

    /** A metric's value for its labels, as text. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MetricStringValuesWithLabels {

        private String metric;
        /**
         * Label names mapped to values. Together with the metric name they identify the series.
         */
        private Map<String, String> labels;
        private String value;
    }
}
