/*
 * Publishes runtime diagnostics on internal-only endpoints: OBSDK connector stats, thread pools,
 * database connection pools, scheduled jobs, and table-health checks for MetaDB and MonitorDB.
 * Each of the four statistics has a /local route that reports the node handling the request and an
 * /all route that returns a list across nodes, both served by AppStatsService. The table-health
 * routes go to TableHealthService instead and take a forceRefresh flag. Single results are wrapped
 * with ResponseBuilder.single and lists with ResponseBuilder.iterable, and @AuditIgnore keeps
 * these reads out of the audit trail.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.InternalApi;
import com.veldevel.ocp.service.app.AppStatsService;
import com.veldevel.ocp.service.app.TableHealthService;
import com.veldevel.ocp.service.app.model.ConnectionPoolStatsRes;
import com.veldevel.ocp.service.app.model.ObSdkStatsRes;
import com.veldevel.ocp.service.app.model.ScheduledJobStatsRes;
import com.veldevel.ocp.service.app.model.ScheduledJobStatsResAll;
import com.veldevel.ocp.service.app.model.TableHealthCheckResult;
import com.veldevel.ocp.service.app.model.ThreadPoolStatsRes;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2")
@Tag(name = "App Stats", description = "应用统计信息（如 OBSDK 连接器统计、线程池统计、数据库连接池统计）")
@AuditIgnore
@Slf4j
public class AppStatsController {

    /**
     * Supplies the connector, thread-pool, connection-pool and scheduled-job statistics for both
     * the local and the all-node routes.
     */
    @Autowired
    private AppStatsService appStatsService;

    /**
     * Supplies the MetaDB and MonitorDB health results, in both a local form and an aggregated
     * form.
     */
    @Autowired
    private TableHealthService tableHealthService;

    @Operation(
            summary = "获取「当前节点」 OBSDK 连接器统计信息",
            description = "包含 holder 容量、最大空闲时间、连接器总数及 cache/delayedCloseList 分项数量"
    )
    @GetMapping("/app/stats/obsdk/local")
    @InternalApi
    public SuccessResponse<ObSdkStatsRes> getObSdkStatsResLocal() {
        // Only this node's OBSDK snapshot is read, so repeated calls may show different numbers
        // depending on which node serves the request.
        ObSdkStatsRes res = appStatsService.getObSdkStatsLocal();
        return ResponseBuilder.single(res);
    }

    @Operation(
            summary = "获取「所有节点」 OBSDK 连接器统计信息",
            description = "包含 holder 容量、最大空闲时间、连接器总数及 cache/delayedCloseList 分项数量"
    )
    @GetMapping("/app/stats/obsdk/all")
    @InternalApi
    public IterableResponse<ObSdkStatsRes> getObSdkStatsResAll() {
        // The all-node variant returns a list, and ResponseBuilder.iterable wraps it instead of
        // single.
        List<ObSdkStatsRes> res = appStatsService.getObSdkStatsAll();
        return ResponseBuilder.iterable(res);
    }

    @Operation(
            summary = "获取「当前节点」线程池统计信息",
            description = "包含线程池总数及异步/定时/ForkJoin 各类统计快照；异步任务线程池含 keepAliveTime（空闲线程存活时间，秒）等"
    )
    @GetMapping("/app/stats/thread-pool/local")
    @InternalApi
    public SuccessResponse<ThreadPoolStatsRes> getThreadPoolStatsLocal() {
        // Gives a one-node snapshot of the thread pools; for the same figures across nodes, use
        // the /all route below.
        ThreadPoolStatsRes res = appStatsService.getThreadPoolStatsLocal();
        return ResponseBuilder.single(res);
    }

    @Operation(
            summary = "获取「所有节点」 线程池统计信息",
            description = "各节点线程池统计；taskExecutorList 中每项含 keepAliveTime（秒）等字段"
    )
    @GetMapping("/app/stats/thread-pool/all")
    @InternalApi
    public IterableResponse<ThreadPoolStatsRes> getThreadPoolStatsAll() {
        // Each element of the list is one ThreadPoolStatsRes, the same shape the local route
        // returns alone.
        List<ThreadPoolStatsRes> res = appStatsService.getThreadPoolStatsAll();
        return ResponseBuilder.iterable(res);
    }

    @Operation(
            summary = "获取「当前节点」连接池统计信息",
            description = "包含 metadb、monitordb、config-server 三个 HikariCP 连接池的活跃/空闲/总数/等待线程数"
    )
    @GetMapping("/app/stats/connection-pool/local")
    @InternalApi
    public SuccessResponse<ConnectionPoolStatsRes> getConnectionPoolStatsLocal() {
        // Reports the connection pools of the node that serves the request only.
        ConnectionPoolStatsRes res = appStatsService.getConnectionPoolStatsLocal();
        return ResponseBuilder.single(res);
    }

    @Operation(
            summary = "获取「所有节点」连接池统计信息",
            description = "汇总各节点的 metadb、monitordb、config-server 连接池统计"
    )
    @GetMapping("/app/stats/connection-pool/all")
    @InternalApi
    public IterableResponse<ConnectionPoolStatsRes> getConnectionPoolStatsAll() {
        // Unlike the local route, this gathers connection-pool statistics from every node into one
        // list.
        List<ConnectionPoolStatsRes> res = appStatsService.getConnectionPoolStatsAll();
        return ResponseBuilder.iterable(res);
    }

    @Operation(
            summary = "获取「当前节点」定时作业统计信息",
            description = "包含定时作业总数、成功/失败/执行中数量及最近一次执行结果等"
    )
    @GetMapping("/app/stats/scheduled-job/local")
    @InternalApi
    public SuccessResponse<ScheduledJobStatsRes> getScheduledJobStatsResLocal() {
        // The local job statistics use ScheduledJobStatsRes, while the all-node route below uses a
        // separate element type.
        ScheduledJobStatsRes res = appStatsService.getScheduledJobStatsResLocal();
        return ResponseBuilder.single(res);
    }

    @Operation(
            summary = "获取「所有节点」定时作业统计信息",
            description = "包含定时作业总数、成功/失败/执行中数量及最近一次执行结果等"
    )
    @GetMapping("/app/stats/scheduled-job/all")
    @InternalApi
    public IterableResponse<ScheduledJobStatsResAll> getScheduledJobStatsResAll() {
        // The cross-node list holds ScheduledJobStatsResAll rather than ScheduledJobStatsRes, so
        // its elements have a different shape from the local result.
        List<ScheduledJobStatsResAll> res = appStatsService.getScheduledJobStatsResAll();
        return ResponseBuilder.iterable(res);
    }

    // ============ MetaDB 表健康检查 ============

    @Operation(
            summary = "获取「当前节点」MetaDB 表健康检查缓存",
            description = "返回本节点缓存的检查结果；forceRefresh=true 时重新检查"
    )
    @GetMapping("/app/stats/metadb/table-health/local")
    @InternalApi
    public SuccessResponse<TableHealthCheckResult> getMetadbTableHealthLocal(
            @RequestParam(defaultValue = "false") boolean forceRefresh) {
        // forceRefresh defaults to false when the query parameter is omitted. For example,
        // ?forceRefresh=true makes this node run the check again instead of returning its cached
        // result.
        return ResponseBuilder.single(tableHealthService.getMetadbHealthLocal(forceRefresh));
    }

    @Operation(
            summary = "获取 MetaDB 表健康检查信息",
            description = "多节点汇总：取 checkTime 最新的缓存；forceRefresh=true 时本地重新检查"
    )
    @GetMapping("/app/stats/metadb/table-health")
    @InternalApi
    public SuccessResponse<TableHealthCheckResult> getMetadbTableHealth(
            @RequestParam(defaultValue = "false") boolean forceRefresh) {
        // This calls the non-local lookup, which per its description chooses among node caches by
        // the newest checkTime. Here forceRefresh re-checks only on the node handling the request.
        return ResponseBuilder.single(tableHealthService.getMetadbHealth(forceRefresh));
    }

    // ============ MonitorDB 表健康检查 ============

    @Operation(
            summary = "获取「当前节点」MonitorDB 表健康检查缓存",
            description = "返回本节点缓存的检查结果；forceRefresh=true 时重新检查"
    )
    @GetMapping("/app/stats/monitordb/table-health/local")
    @InternalApi
    public SuccessResponse<TableHealthCheckResult> getMonitordbTableHealthLocal(
            @RequestParam(defaultValue = "false") boolean forceRefresh) {
        // This mirrors the MetaDB local route but reads the MonitorDB health result, with the same
        // false default for forceRefresh.
        return ResponseBuilder.single(tableHealthService.getMonitordbHealthLocal(forceRefresh));
    }

    @Operation(
            summary = "获取 MonitorDB 表健康检查信息",
            description = "多节点汇总：取 checkTime 最新的缓存；forceRefresh=true 时本地重新检查"
    )
    @GetMapping("/app/stats/monitordb/table-health")
    @InternalApi
    public SuccessResponse<TableHealthCheckResult> getMonitordbTableHealth(
            @RequestParam(defaultValue = "false") boolean forceRefresh) {
        // This is the MonitorDB counterpart of the aggregated MetaDB route, so a forced refresh
        // again applies only to the serving node.
        return ResponseBuilder.single(tableHealthService.getMonitordbHealth(forceRefresh));
    }

}
