package com.veldevel.ocp.monitor.model.metric;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A metric's values over time for one group of label values (empty when not grouped). */
@Data
@AllArgsConstructor
public class SeriesMetricValues {

    private String metric;

    private Map<String, String> labels;

    private List<Point> values;

    /** The value at a collect time; null where the metric had no data. */
    public record Point(OffsetDateTime timestamp, Double value) {}
}
