/*
 * Raw comma-separated text that MetricQueryParams.fromQueryStringParams turns into lists and a
 * label map.
 */
package com.veldevel.ocp.monitor.param;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class MetricQueryStringParams {

    private String metricsStr;

    private String labelsStr;

    private String groupByLabelsStr;
}
