/*
 * A metric drawn as bars, each bar a name with a value that may be null.
 */
package com.veldevel.ocp.monitor.model.chart;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BarChart {

    private String metric;

    private List<Bar> bars;

    public record Bar(String name, Double value) {}
}
