/*
 * One time series: a metric, its label set and its points in list order, each point a timestamp
 * and a value that may be null.
 */
package com.veldevel.ocp.monitor.model.metric;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SeriesMetricValues {

    private String metric;

    private Map<String, String> labels;

    private List<Point> values;

    public record Point(OffsetDateTime timestamp, Double value) {}
}
