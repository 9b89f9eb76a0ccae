/*
 * Serves read-only anomaly event queries over HTTP under /api/v2, in two scopes: a single cluster
 * and all clusters. Each handler packs its request parameters into a QueryAnomalyEventParam, hands
 * it to the injected EventCenterService and wraps the returned events with
 * ResponseBuilder.iterable. The class holds no state of its own beyond that service reference.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.perf.event.center.EventCenterService;
import com.veldevel.ocp.perf.event.center.model.AnomalyEventDTO;
import com.veldevel.ocp.perf.event.center.param.QueryAnomalyEventParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Optimization Center", description = "OceanBase 诊断中心的优化中心")
@AuditIgnore
public class ObOptimizationCenterController {

    @Autowired
    private EventCenterService eventCenterService;

    /**
     * Cluster-scoped query: the clusterId path segment is checked against CLUSTER:READ before the
     * body runs, and is then passed on as the cluster filter together with the time window.
     */
    @ApiOperation(summary = "集群内异常事件检测", operationId = "detectClusterAnomalyEvent",
            description = "访问权限：'CLUSTER:*:READ'")
    @GetMapping("/ob/clusters/{clusterId}/events/anomaly")
    @PreAuthorize("hasPermit('CLUSTER:READ', #clusterId)")
    public IterableResponse<AnomalyEventDTO> clusterAnomalyEvent(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime) {
        // startTime and endTime are required request parameters, so Spring rejects the request
        // before this point if either is missing or cannot be parsed as an OffsetDateTime.
        QueryAnomalyEventParam param = QueryAnomalyEventParam.builder()
                .clusterId(clusterId)
                .startTime(startTime)
                .endTime(endTime)
                .build();
        return ResponseBuilder.iterable(eventCenterService.listClusterAnomalyEvent(param));
    }

    /**
     * Global query over the same kind of window. It takes no cluster id, leaves clusterId unset in
     * the built param, and calls listAnomalyEvent instead of the per-cluster method.
     */
    @ApiOperation(summary = "全局级别的异常事件检测", operationId = "detectAnomalyEvent",
            description = "访问权限：'CLUSTER:*:READ'")
    @GetMapping("/ob/clusters/events/anomaly")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<AnomalyEventDTO> anomalyEvent(
            @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime) {
        QueryAnomalyEventParam param = QueryAnomalyEventParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .build();
        return ResponseBuilder.iterable(eventCenterService.listAnomalyEvent(param));
    }

}
