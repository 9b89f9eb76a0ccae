/*
 * Serves per-cluster compaction endpoints under /api/v2/ob/clusters/{id}; each one first checks a
 * permission on the cluster id through PreAuthorize and then delegates to one of four injected
 * services. CompactionService answers the reads of compaction details, history and settings and
 * applies settings patches. CompactionOperateService clears the error flag and triggers a
 * compaction, CompactionCollectServiceImpl collects compaction information on demand, and
 * CompactionStatsService builds top-N bar charts. Reads need CLUSTER:READ and state changes need
 * CLUSTER:UPDATE, while the collect endpoint needs only CLUSTER:READ.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.monitor.model.chart.BarChart;
import com.veldevel.ocp.obops.cluster.CompactionOperateService;
import com.veldevel.ocp.obops.cluster.CompactionService;
import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionSettings;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionUpdateSettings;
import com.veldevel.ocp.obops.internal.cluster.CompactionCollectServiceImpl;
import com.veldevel.ocp.obops.internal.cluster.CompactionStatsService;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Validated turns on method-level validation, which enforces the Min, Max and NotNull constraints
 * placed directly on request parameters below; an out-of-range value is rejected before any
 * service call.
 */
@RestController
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Cluster Compaction", description = "OceanBase 集群合并管理")
@Validated
@AuditResource(eventType = EventType.OB_CLUSTER_MANAGEMENT, resourceType = ResourceType.OB_CLUSTER)
public class ObClusterCompactionController {

    @Autowired
    private CompactionService compactionService;

    /**
     * Injected as the concrete implementation class rather than an interface; only the collect
     * endpoint uses it.
     */
    @Autowired
    private CompactionCollectServiceImpl compactionCollectService;

    @Autowired
    private CompactionOperateService compactionOperationService;

    @Autowired
    private CompactionStatsService compactionStatsService;

    /**
     * Spring matches the literal latest segment ahead of the compactionVersion variable in the
     * next mapping, so /compactions/latest reaches this handler.
     */
    @ApiOperation(summary = "获取最后一次合并详情",
            operationId = "getLatestCompactionDetails")
    @GetMapping("/ob/clusters/{id}/compactions/latest")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterCompaction> getLatestCompactionDetails(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.single(compactionService.getLatestCompactionDetails(id));
    }

    /**
     * compactionVersion must convert to Long, so any non-numeric segment other than latest fails
     * binding; the service gets the cluster id and then the version.
     */
    @ApiOperation(summary = "根据合并版本获取合并详情", description = "根据合并版本获取合并详情, OCP 2.5 开始提供")
    @GetMapping("/ob/clusters/{id}/compactions/{compactionVersion}")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterCompaction> getCompactionDetailsByVersion(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "合并版本号", required = true) @PathVariable("compactionVersion") Long compactionVersion) {
        return ResponseBuilder.single(compactionService.getCompactionDetailsByVersion(id, compactionVersion));
    }

    /**
     * compactionCount is required and bounded to 1..10, so a value of 3 is passed to the service
     * as is, while 0 or 11 is rejected by method validation.
     */
    @ApiOperation(summary = "获取集群合并记录列表", description = "获取已完成的 compactionCount 次集群合并记录列表")
    @GetMapping("/ob/clusters/{id}/compactions")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<ClusterCompaction> listObClusterCompactions(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @NotNull @Min(1) @Max(10) @Parameter(description = "合并数量", required = true)
            @Valid @RequestParam(value = "compactionCount", required = true) Integer compactionCount) {
        return ResponseBuilder.iterable(compactionService.listLatestCompletedCompactions(id, compactionCount));
    }

    @ApiOperation(summary = "获取OB集群合并配置",
            operationId = "getCompactionSettings")
    @GetMapping("/ob/clusters/{id}/compactionSettings")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterCompactionSettings> getCompactionSettings(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.single(compactionService.getCompactionSettings(id));
    }

    /**
     * Partial update: the body is bound before the path id, but the service call takes the id
     * first. Valid checks the body's own constraints, and UPDATE rather than READ permission is
     * required.
     */
    @ApiOperation(summary = "更新OB集群合并配置", description = "部分更新，不需要更新的配置不包含在 request body 中")
    @PatchMapping(value = "/ob/clusters/{id}/compactionSettings", consumes = {"application/json"})
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<ClusterCompactionSettings> patchCompactionSettings(
            @Parameter(description = "", required = true) @Valid @RequestBody ClusterCompactionUpdateSettings body,
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.single(compactionService.patchCompactionSettings(id, body));
    }

    /**
     * Clears the cluster's compaction error flag through the operate service under CLUSTER:UPDATE
     * and answers with an empty success response.
     */
    @ApiOperation(summary = "清除OB集群合并出错标记", operationId = "clearCompactionErrorFlagForObCluster")
    @PostMapping("/ob/clusters/{id}/clearCompactionErrorFlag")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse clearCompactionErrorFlagForObCluster(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id) {
        compactionOperationService.clearCompactionErrorFlagForObCluster(id);
        return ResponseBuilder.noData();
    }

    /**
     * Triggers a compaction through the operate service under CLUSTER:UPDATE; only an empty
     * success response comes back, and a service failure propagates as its exception.
     */
    @ApiOperation(summary = "触发OB集群合并", operationId = "triggerCompactionForObCluster")
    @PostMapping("/ob/clusters/{id}/triggerCompaction")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse triggerCompactionForObCluster(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id) {
        compactionOperationService.triggerCompactionForObCluster(id);
        return ResponseBuilder.noData();
    }

    /**
     * Although this is a POST, it needs only READ permission, and the collected ClusterCompaction
     * is returned directly.
     */
    @ApiOperation(summary = "采集OB集群合并信息", description = "采集OB集群合并信息（用于集成测试的API）")
    @PostMapping("/ob/clusters/{id}/collectCompaction")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterCompaction> collectCompactionForObCluster(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.single(compactionCollectService.collectForObCluster(id));
    }

    /**
     * limit defaults to 5 when omitted and must lie in 1..100; metricName is required and goes to
     * the stats service unchecked, together with the cluster id.
     */
    @ApiOperation(summary = "合并TOP统计",
            operationId = "getCompactionTopStats")
    @GetMapping("/ob/clusters/{id}/compactions/stats/top")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<BarChart> getCompactionTopStats(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "指标名称", required = true) @RequestParam("metricName") String metricName,
            @Parameter(description = "TOP数量", required = false) @Min(1) @Max(100)
            @RequestParam(name = "limit", defaultValue = "5", required = false) Integer limit) {
        return ResponseBuilder.single(compactionStatsService.clusterTopStats(id, metricName, limit));
    }

}
