package com.veldevel.ocp.monitor.model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A metric's value for its labels. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TopMetricValues {

    private String metric;
    private Map<String, String> labels;
    private double value;

    /** The labels, the metric and the value in one map. */
    public Map<Object, Object> toMap() {
        // Labels go in first, so a label named metric or value is overwritten. The labels must not
        // be null.
        Map<Object, Object> map = new LinkedHashMap<>(labels);
        map.put("metric", metric);
        map.put("value", value);
        return map;
    }
}
