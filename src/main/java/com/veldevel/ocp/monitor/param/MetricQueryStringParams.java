package com.veldevel.ocp.monitor.param;

import lombok.Builder;
import lombok.Data;

/** A metric query as the request gives it: comma-separated metrics, key:value labels and group-by labels. */
@Data
@Builder
public class MetricQueryStringParams {

    private String metricsStr;

    private String labelsStr;

    private String groupByLabelsStr;
}
