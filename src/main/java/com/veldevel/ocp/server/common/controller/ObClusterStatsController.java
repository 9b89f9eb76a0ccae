/*
 * Serves read-only resource and compaction statistics for clusters. Each GET maps to one call on
 * ClusterResourceStatServiceImpl or CompactionStatsService, and the result is wrapped as a single
 * object, an iterable list or a page. Per-cluster endpoints check CLUSTER:READ against the path
 * id, while the two cross-cluster endpoints check CLUSTER:READ with no resource id. The controller
 * holds no state beyond the two injected services, so its handlers are independent and can be
 * called in any order.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.metadb.dao.stats.CompactionStats;
import com.veldevel.ocp.core.openapi.Dedicated;
import com.veldevel.ocp.core.openapi.DedicatedTo;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.obops.internal.cluster.CompactionStatsService;
import com.veldevel.ocp.obops.internal.resource.ClusterResourceStatServiceImpl;
import com.veldevel.ocp.obops.resource.model.CapacityUsageStats;
import com.veldevel.ocp.obops.resource.model.ClusterResourceStats;
import com.veldevel.ocp.obops.resource.model.ClusterServerResourceStats;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import com.veldevel.ocp.obops.resource.model.TenantResourceStats;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@AuditIgnore
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Cluster Statistics", description = "OceanBase 集群统计信息")
public class ObClusterStatsController {

    /**
     * The concrete ClusterResourceStatServiceImpl class is injected by type, so this field binds
     * to that implementation bean rather than to an interface.
     */
    @Autowired
    private ClusterResourceStatServiceImpl clusterResourceStatService;

    @Autowired
    private CompactionStatsService compactionStatsService;

    /**
     * produces restricts responses to JSON, so a request whose Accept header excludes
     * application/json finds no match on this route.
     */
    @ApiOperation(summary = "获取OB集群统计信息", description = "包括 资源总量、水位等")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/stats", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterResourceStats> getObClusterStats(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.single(clusterResourceStatService.clusterStats(id));
    }

    /**
     * Returns one entry per OBServer as a list. The resourceByServers endpoint below instead
     * returns a single ClusterServerResourceStats object for the same cluster.
     */
    @ApiOperation(summary = "获取集群内所有OBServer资源统计信息")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/serverStats", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<ServerResourceStats> listObServerStats(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.iterable(clusterResourceStatService.serverStatsByCluster(id));
    }

    @ApiOperation(summary = "获取OB集群内Server资源统计信息")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/stats/resourceByServers",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterServerResourceStats> getObResourceByServers(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.single(clusterResourceStatService.clusterServerStats(id));
    }

    @Dedicated(to = DedicatedTo.FRONTEND)
    @ApiOperation(summary = "获取OB集群下每个租户的容量使用情况")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/stats/capacityUsageByTenants",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<CapacityUsageStats> getCapacityUsageByTenants(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.single(clusterResourceStatService.capacityUsageStatsByTenants(id));
    }

    @ApiOperation(summary = "获取OB集群租户资源统计信息", description = "包括 资源分配、磁盘水位等")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/stats/resourceByTenants", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<TenantResourceStats> getObResourceByTenants(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.iterable(clusterResourceStatService.resourceByTenants(id));
    }

    @ApiOperation(summary = "所有集群最近几天合并平均耗时TOP统计", operationId = "getClustersTopAvgCompactionDuration")
    @GetMapping("/ob/clusters/stats/topAvgCompactionDuration")
    @PreAuthorize("hasPermit('CLUSTER:READ')")
    public IterableResponse<CompactionStats> getClustersTopAvgCompactionDuration(
            @Parameter(description = "最近天数", required = false) @Min(1) @Max(30) @RequestParam(name = "inDays",
                    defaultValue = "3", required = false) Integer inDays,
            @Parameter(description = "TOP数量", required = false) @Min(1) @Max(100) @RequestParam(
                    name = "limit", defaultValue = "5", required = false) Integer limit) {
        // inDays and limit are passed through unchanged, in that order, and the returned
        // collection is wrapped as an iterable response.
        return ResponseBuilder.iterable(compactionStatsService.clustersTopAvgCompactionDuration(inDays, limit));
    }

    @PagingApiOperation(summary = "所有集群资源分配统计列表",
            description = "所有集群资源分配统计列表, 访问权限：'CLUSTER:*:READ'")
    @GetMapping(value = "/ob/clusters/stats", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ')")
    public PaginatedResponse<ClusterResourceStats> getAllObClustersResourceStats(
            @Parameter(hidden = true) @PageableDefault(sort = "cpuCoreAssignedPercent", direction = Sort.Direction.DESC)
            Pageable pageable) {
        // Request paging parameters such as ?page=1&size=20 override those defaults and reach the
        // service through the Pageable.
        return ResponseBuilder.paginated(clusterResourceStatService.allClustersResourceStats(pageable));
    }
}
