/*
 * Metric query input: a time window, a limit, metric keys, label filters and group-by labels. The
 * builder's defaults leave the two lists and the map empty, never null. fromQueryStringParams then
 * overwrites those three in place from comma-separated text.
 */
package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.util.ExceptionUtils;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MetricQueryParams {

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private Integer limit;

    @Builder.Default
    private List<String> metrics = List.of();

    @Builder.Default
    private Map<String, String> labels = Map.of();

    @Builder.Default
    private List<String> groupByLabels = List.of();

    /** These params with the strings parsed; a label not written key:value is an illegal argument. */
    public MetricQueryParams fromQueryStringParams(MetricQueryStringParams params) {
        metrics = split(params.getMetricsStr());
        groupByLabels = split(params.getGroupByLabelsStr());
        labels = new LinkedHashMap<>();
        for (String label : split(params.getLabelsStr())) {
            // Splits at the first colon only, so "k:v:w" gives key k and value v:w. A later pair
            // with the same key replaces the earlier one, so "a:1,a:3" keeps a=3.
            String[] pair = label.split(":", 2);
            ExceptionUtils.illegalArgs(pair.length == 2 && !pair[0].isBlank(), "label not key:value: " + label);
            labels.put(pair[0].trim(), pair[1].trim());
        }
        return this;
    }

    private static List<String> split(String text) {
        // Null text gives an empty list. Blank parts are dropped and repeats are kept once in
        // first-seen order, so " a, ,a,b" gives [a, b].
        return text == null ? List.of() : Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .distinct().toList();
    }
}
