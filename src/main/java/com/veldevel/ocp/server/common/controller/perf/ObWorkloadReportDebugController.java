/*
 * Provides hidden debug endpoints that return the metric values behind a workload report, or
 * behind a single snapshot, by delegating to AwrDebugService. Each handler requires CLUSTER:READ
 * on the path id, calls the service once and wraps the list it gets back. queryMetrics also
 * converts each TopMetricValues into a map, so its response is a list of generic key/value maps.
 * The class carries @AuditIgnore, and all three methods are @Hidden.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.perf.awr.AwrDebugService;
import com.veldevel.ocp.perf.awr.model.Metric.MetricStringValuesWithLabels;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Workload Report Debug", description = "OceanBase 性能报告管理 Debug")
@Slf4j
@AuditIgnore
public class ObWorkloadReportDebugController {

    /**
     * Only collaborator; the controller keeps no state of its own.
     */
    @Autowired
    private AwrDebugService awrDebugService;

    @Hidden
    @ApiOperation(summary = "获取性能报告所有监控指标经过处理后的值", description = "访问权限：'CLUSTER:*:READ'")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/performance/workload/reports/{reportId:[\\d]+}/metrics/string")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<List<MetricStringValuesWithLabels>> queryMetricString(@Parameter(
            description = "集群唯一标识符",
            required = true) @PathVariable("id") Long id, @Parameter(
            description = "报告的唯一标识符",
            required = true) @PathVariable("reportId") Long reportId) {
        // Both path ids are numeric-only by their route patterns. The service's list of processed
        // string values with labels is returned whole as one object rather than as an iterable
        // response.
        List<MetricStringValuesWithLabels> result = awrDebugService.queryMetricsString(id, reportId);

        return ResponseBuilder.single(result);
    }

    @Hidden
    @ApiOperation(summary = "获取性能报告所有监控指标值", description = "访问权限：'CLUSTER:*:READ'")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/performance/workload/reports/{reportId:[\\d]+}/metrics")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<Map<Object, Object>> queryMetrics(@Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
                                                              @Parameter(description = "报告的唯一标识符", required = true) @PathVariable("reportId") Long reportId) {
        List<TopMetricValues> result = awrDebugService.queryMetrics(id, reportId);
        // Each TopMetricValues is turned into its map form, so the iterable response carries plain
        // key/value objects. An empty list from the service yields an empty response.
        List<Map<Object, Object>> resultMaps =
                result.stream().map(r -> r.toMap()).collect(Collectors.toList());
        return ResponseBuilder.iterable(resultMaps);
    }

    @Hidden
    @ApiOperation(summary = "指定快照ID获取性能报告所有监控指标经过处理后的值", operationId = "queryMetricStringBySnapshot", description = "访问权限：'CLUSTER:*:READ'")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/performance/workload/snapshots/{snapshotId:[\\d]+}/metrics/string")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<List<MetricStringValuesWithLabels>> queryMetricsStringBySnapshotId(@Parameter(
            description = "集群唯一标识符",
            required = true) @PathVariable("id") Long id, @Parameter(
            description = "报告的唯一标识符",
            required = true) @PathVariable("snapshotId") Long snapshotId) {
        // Gives the same output shape as queryMetricString, but the metrics are looked up by a
        // snapshot id instead of a report id, under the same cluster permission.
        List<MetricStringValuesWithLabels> result =
                awrDebugService.queryMetricsStringBySnapshotId(id, snapshotId);
        return ResponseBuilder.single(result);
    }
}
