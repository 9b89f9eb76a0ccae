package com.veldevel.ocp.monitor.model.chart;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A bar chart of a metric: one named bar per member, largest first. */
@Data
@AllArgsConstructor
public class BarChart {

    private String metric;

    private List<Bar> bars;

    /** A bar: the member's name and the metric's value for it. */
    public record Bar(String name, Double value) {}
}
