/*
 * Exposes OceanBase performance and diagnosis statistics over REST under /api/v2/ob. Each handler
 * forwards its request parameters to one injected statistics or tuning service and wraps the
 * returned collection with ResponseBuilder.iterable. Handlers that need a reference time take
 * OffsetDateTime.now() when the request arrives, so each call reflects the moment it was served.
 * The controller holds no state besides the injected services. Read endpoints carry
 * @InnerEvaluate, while the single POST endpoint changes tenant state and is guarded by a
 * TENANT:UPDATE permission check instead.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.security.authorization.InnerEvaluate;
import com.veldevel.ocp.diagnosis.DiagStatService;
import com.veldevel.ocp.diagnosis.SessionStatService;
import com.veldevel.ocp.diagnosis.StatServiceAsync;
import com.veldevel.ocp.diagnosis.model.ClusterStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatClusterInfoStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatNewSqlStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatOutlineStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatSessionStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatSqlStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatTransactionStat;
import com.veldevel.ocp.diagnosis.model.TenantSessionStat;
import com.veldevel.ocp.diagnosis.model.TenantSqlStat;
import com.veldevel.ocp.perf.sql.SimpleStatService;
import com.veldevel.ocp.perf.sql.diag.SqlTuningService;
import com.veldevel.ocp.perf.sql.model.ObClusterStat;
import com.veldevel.ocp.perf.sql.model.ObTenantStat;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping("/api/v2/ob")
@Tag(name = "OceanBase Autonomous Service", description = "OceanBase Autonomous Service")
@AuditIgnore // 内部信息不写入审计日志
public class OasController {

    /**
     * Optional injection: if no DiagStatService bean exists the field stays null, so the handlers
     * that use it rely on the bean being present at runtime.
     */
    @Autowired(required = false)
    private DiagStatService diagStatService;

    /**
     * Also optional; every cluster "Async" endpoint below reads from this service, so those
     * endpoints depend on a StatServiceAsync bean being registered.
     */
    @Autowired(required = false)
    private StatServiceAsync statServiceAsync;

    /**
     * Required injection (the Spring default), so the application context fails to start without a
     * SimpleStatService bean; the same holds for the two fields below.
     */
    @Autowired
    private SimpleStatService simpleStatService;

    @Autowired
    private SessionStatService sessionStatService;

    @Autowired
    private SqlTuningService sqlTuningService;

    @Operation(summary = "集群诊断信息汇总", operationId = "oasClusterStat", description = "集群诊断信息汇总")
    @GetMapping(value = "/clusters/performance/statistics", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public IterableResponse<ClusterStat> clusterPerformanceStats(
            @Parameter(description = "集群ID", required = false)
            @RequestParam(value = "clusterIds", required = false) String clusterIds) {
        // Captured once so that whichever branch runs uses the same reference time.
        OffsetDateTime currentTime = OffsetDateTime.now();
        // A missing clusterIds parameter means all clusters; any supplied value, even an empty
        // one, goes down the parsing branch.
        if (clusterIds == null) {
            return ResponseBuilder.iterable(diagStatService.getAllClusterStat(currentTime));
        } else {
            // Splits on commas and trims each piece before parsing, e.g. "3, 7" becomes ["3", "
            // 7"] and then [3, 7]. An empty piece such as the one in "1,,2", or a non-numeric one,
            // makes Long.valueOf throw NumberFormatException, so the service is never called.
            List<Long> clusterIdList = Arrays.stream(clusterIds.split(",")).map(l -> Long.valueOf(l.trim()))
                    .collect(Collectors.toList());
            return ResponseBuilder.iterable(diagStatService.getClusterStat(clusterIdList, currentTime));
        }
    }

    @Operation(summary = "集群诊断信息初始框架集群基础信息", operationId = "oasClusterStatAsync", description = "集群诊断信息初始框架集群基础信息")
    @GetMapping(value = "/clusters/performance/clusters/statistics", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public IterableResponse<ClusterStatClusterInfoStat> clusterPerformanceStatsClusterInfo() {
        // Returns only the basic per-cluster information, evaluated at the current time.
        return ResponseBuilder.iterable(statServiceAsync.getAllClusterStatClusterInfo(OffsetDateTime.now()));
    }

    @Operation(summary = "集群诊断sql信息", operationId = "oasClusterSqlAsync", description = "集群诊断sql信息")
    @GetMapping(value = "/clusters/performance/sql/statistics", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public IterableResponse<ClusterStatSqlStat> clusterPerformanceStatsSql() {
        // Per-cluster SQL statistics that leave out new SQL; the next endpoint serves the new-SQL
        // part on its own.
        return ResponseBuilder
                .iterable(statServiceAsync.getAllClusterStatSqlWithOutNew(OffsetDateTime.now()));
    }

    @Operation(summary = "集群诊断sql信息-新增sql", operationId = "oasClusterNewSqlAsync", description = "集群诊断sql信息-新增sql")
    @GetMapping(value = "/clusters/performance/newSql/statistics", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public IterableResponse<ClusterStatNewSqlStat> clusterPerformanceStatsNewSql() {
        // Counterpart to the previous endpoint: only the new-SQL figures, at the current time.
        return ResponseBuilder.iterable(statServiceAsync.getAllClusterStatSqlNewOnly(OffsetDateTime.now()));
    }

    @Operation(summary = "集群诊断事务信息", operationId = "oasClusterTransactionsAsync", description = "集群诊断事务信息")
    @GetMapping(value = "/clusters/performance/transactions/statistics", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public IterableResponse<ClusterStatTransactionStat> clusterPerformanceStatsTransaction() {
        // Unlike most neighbouring endpoints, no reference time is passed here; the service
        // decides the time basis itself.
        return ResponseBuilder.iterable(statServiceAsync.getAllClusterStatTransaction());
    }

    @Operation(summary = "集群诊断会话信息", operationId = "oasClusterSessionsAsync", description = "集群诊断会话信息")
    @GetMapping(value = "/clusters/performance/sessions/statistics", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public IterableResponse<ClusterStatSessionStat> clusterPerformanceStatsSession() {
        // Also called without a time argument, like the transaction endpoint above.
        return ResponseBuilder.iterable(statServiceAsync.getAllClusterStatSession());
    }

    @Operation(summary = "集群诊断优化次数", operationId = "oasClusterOutlinesAsync", description = "集群诊断优化次数")
    @GetMapping(value = "/clusters/performance/outlines/statistics", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public IterableResponse<ClusterStatOutlineStat> clusterPerformanceStatsOutline() {
        // Outline (optimisation count) statistics evaluated at the current time.
        return ResponseBuilder
                .iterable(statServiceAsync.getAllClusterStatOutLine(OffsetDateTime.now()));
    }

    @Operation(summary = "集群简易诊断信息汇总,公有云场景使用", operationId = "oasClusterSimpleStat", description = "集群简易诊断信息汇总")
    @GetMapping(value = "/clusters/performance/simple/statistics", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public IterableResponse<ObClusterStat> clusterSimplePerformanceStats(
            @Parameter(description = "区间开始时间", required = true)
            @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true)
            @RequestParam(value = "endTime") OffsetDateTime endTime,
            @Parameter(description = "集群ID", required = false)
            @RequestParam(value = "clusterIds", required = false) String clusterIds,
            @Parameter(description = "是否只返回用户数据")
            @RequestParam(value = "onlyUserSql", required = false) Boolean onlyUserSql,
            @Parameter(description = "是否只返回可疑SQL的数据")
            @RequestParam(value = "onlyAnomalySql", required = false) Boolean onlyAnomalySql) {
        // Uses the same null/parse split as the full statistics endpoint. The time window and both
        // filter flags are passed through unchanged, so the flags may reach the service as null
        // when omitted.
        if (clusterIds == null) {
            return ResponseBuilder.iterable(simpleStatService.getAllClusterStat(startTime, endTime, onlyUserSql, onlyAnomalySql));
        } else {
            // Same comma-separated parsing as above, e.g. "5,9" gives [5, 9]; malformed entries
            // throw before any query runs.
            List<Long> clusterIdList = Arrays.stream(clusterIds.split(",")).map(l -> Long.valueOf(l.trim()))
                    .collect(Collectors.toList());
            // Argument order differs from getAllClusterStat: the cluster list comes last, after
            // the two Boolean filters.
            return ResponseBuilder
                    .iterable(simpleStatService.getClusterStat(startTime, endTime, onlyUserSql, onlyAnomalySql, clusterIdList));
        }
    }

    @Operation(summary = "集群下各租户简易版本SQL统计，公有云场景使用", operationId = "oasTenantSimpleStat", description = "集群下各租户简易版本SQL统计")
    @GetMapping(value = "/clusters/{clusterId}/tenants/performance/simple/statistics", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public IterableResponse<ObTenantStat> tenantPerformanceStats(
            @Parameter(description = "集群Id") @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "区间开始时间", required = true)
            @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true)
            @RequestParam(value = "endTime") OffsetDateTime endTime,
            @Parameter(description = "是否只返回用户数据")
            @RequestParam(value = "onlyUserSql", required = false) Boolean onlyUserSql,
            @Parameter(description = "是否只返回可疑SQL的数据")
            @RequestParam(value = "onlyAnomalySql", required = false) Boolean onlyAnomalySql) {
        // The cluster comes from the path rather than a query list, so exactly one cluster is
        // queried per call. Argument order is start, end, cluster, then flags.
        return ResponseBuilder.iterable(simpleStatService.getTenantStat(startTime, endTime, clusterId, onlyUserSql, onlyAnomalySql));
    }

    @Operation(summary = "集群下各租户维度的SQL诊断统计，包括：可疑SQL， SLOW SQL, 高危SQL， 新增SQL", operationId = "oasTenantStat", description = "集群下各租户维度的SQL诊断统计，包括：可疑SQL， SLOW SQL, 高危SQL， 新增SQL")
    @GetMapping(value = "/clusters/{clusterId}/tenants/performance/sql/statistics", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public IterableResponse<TenantSqlStat> tenantSqlPerformanceStats(
            @Parameter(description = "集群Id") @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "区间开始时间", required = false)
            @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = false)
            @RequestParam(value = "endTime") OffsetDateTime endTime) {

        // Window bounds are forwarded as received, next to the path cluster id, in the order
        // cluster, start, end.
        return ResponseBuilder.iterable(diagStatService.getTenantSqlStat(
                clusterId, startTime, endTime));
    }

    @Operation(summary = "集群下各租户维度的会话统计, 包括：全部会话数、活跃会话数、死锁数", operationId = "oasTenantSessionStat", description = "集群下各租户维度的会话统计，包括：全部会话数、活跃会话数、死锁数")
    @GetMapping(value = "/clusters/{clusterId}/tenants/performance/session/statistics", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public IterableResponse<TenantSessionStat> tenantSessionPerformanceStats(
            @Parameter(description = "集群Id") @PathVariable("clusterId") Long clusterId) {
        // Current session figures for one cluster's tenants; no time window is involved.
        return ResponseBuilder.iterable(sessionStatService.getTenantSessionStat(clusterId));
    }

    @ApiOperation(summary = "刷新 SQL 的 PlanCache", operationId = "flushPlanCacheBySqlId")
    @PostMapping(value = "/clusters/{clusterId}/tenants/{tenantId}/sqls/{sqlId}/flushPlanCache", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse flushPlanCacheBySqlId(
            @Parameter(description = "集群Id") @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "数据库名称") @RequestParam("dbName") String dbName,
            @Parameter(description = "SQL_ID") @PathVariable("sqlId") String sqlId
    ) {
        // Cluster, tenant and SQL id come from the path and the database name from the dbName
        // query parameter. All four are passed straight to the tuning service without local
        // validation.
        sqlTuningService.flushPlanCache(clusterId, tenantId, dbName, sqlId);
        // Reached only if the flush returns normally; an exception from flushPlanCache propagates,
        // and no success body is built.
        return ResponseBuilder.noData();
    }
}
