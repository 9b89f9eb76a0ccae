/*
 * Serves read-only dashboard data under /api/v2/overview: module status, cluster-level and
 * tenant-level resource statistics, and an overall resource statistic. Every handler forwards its
 * query parameters unchanged to OverviewService and wraps the return value as a single success
 * response. The class keeps no state of its own, skips audit recording for all its endpoints, and
 * guards each one with @InnerEvaluate.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.InnerEvaluate;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.statistics.overview.OverviewService;
import com.veldevel.ocp.statistics.overview.model.OverviewResourceStatistic;
import com.veldevel.ocp.statistics.overview.model.OverviewResources;
import com.veldevel.ocp.statistics.overview.model.OverviewStatus;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping(value = "/api/v2")
@Tag(name = "Ocp Overview", description = "Ocp 大盘")
@AuditIgnore
public class OcpOverviewController {

    /**
     * Injection is optional, so the application context can start without an OverviewService bean.
     * In that case this field stays null, and every handler below calls it directly.
     */
    @Autowired(required = false)
    private OverviewService overviewService;

    @Operation(summary = "获取模块基本统计信息", operationId = "getOverviewStatus",
            description = "获取模块基本统计信息")
    @GetMapping(value = "/overview/status", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public SuccessResponse<OverviewStatus> getOverviewStatus(
            @Parameter(description = "modules") @Valid @RequestParam(value = "modules", required = false)
                    List<String> modules) {
        // The modules list is optional. When the client omits it, null goes straight to the
        // service, which decides what an absent filter means.
        return ResponseBuilder.single(overviewService.getOverviewStatus(modules));
    }

    @Operation(summary = "获取集群维度资源统计信息", operationId = "getOverviewClusterResources",
            description = "获取集群维度资源统计信息")
    @GetMapping(value = "/overview/cluster/resources", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public SuccessResponse<List<OverviewResources<Cluster>>> getOverviewClusterResources(
            @Parameter(description = "metrics") @Valid @RequestParam("metrics")
                    String metrics,
            @Parameter(description = "group by labels") @Valid @RequestParam("groupBy")
                    String groupBy,
            @Parameter(description = "labels") @Valid @RequestParam(value = "labels", required = false)
                    String labels,
            @Parameter(description = "limit") @Valid @RequestParam(value = "limit",
                    required = false, defaultValue = "5") Integer limit) {
        // Spring rejects a request that lacks the required metrics or groupBy parameters before
        // this handler runs. Labels may arrive as null. Limit falls back to 5 when omitted, so a
        // call with only metrics and groupBy reaches the service with labels null and limit 5.
        return ResponseBuilder.single(
                overviewService.getOverviewClusterResources(metrics, groupBy, labels, limit));
    }

    @Operation(summary = "获取租户维度资源统计信息", operationId = "getOverviewTenantResources",
            description = "获取租户维度资源统计信息")
    @GetMapping(value = "/overview/tenant/resources", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public SuccessResponse<List<OverviewResources<Tenant>>> getOverviewTenantResources(
            @Parameter(description = "metrics") @Valid @RequestParam("metrics")
                    String metrics,
            @Parameter(description = "group by labels") @Valid @RequestParam("groupBy")
                    String groupBy,
            @Parameter(description = "labels") @Valid @RequestParam(value = "labels", required = false)
                    String labels,
            @Parameter(description = "limit") @Valid @RequestParam(value = "limit",
                    required = false, defaultValue = "5") Integer limit) {
        // This handler takes the same parameters with the same defaults as the cluster endpoint,
        // but it calls the tenant variant of the service and returns tenant-typed results.
        return ResponseBuilder.single(
                overviewService.getOverviewTenantResources(metrics, groupBy, labels, limit));
    }

    /**
     * The operationId is set explicitly, so the published API name stays
     * getOverviewResourceStatistic even though the Java method is named resourceStatistic.
     * Renaming the method does not change it.
     */
    @Operation(summary = "获取概览资源统计", operationId = "getOverviewResourceStatistic",
            description = "获取概览资源统计")
    @GetMapping(value = "/overview/resourceStats", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public SuccessResponse<OverviewResourceStatistic> resourceStatistic(
            @Parameter(description = "modules") @Valid @RequestParam(value = "modules", required = false)
                    List<String> modules) {
        // As with the status endpoint, an omitted modules parameter reaches the service as null.
        return ResponseBuilder.single(overviewService.getOverviewResourceStatistic(modules));
    }

}
