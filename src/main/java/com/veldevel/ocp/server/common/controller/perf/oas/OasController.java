/*
 * Serves performance diagnostics for clusters and tenants over REST under /api/v2/ob, plus one
 * action that flushes the plan cache for a single SQL. Each handler parses its request parameters,
 * passes them to one injected service, and wraps the result with ResponseBuilder.iterable, or with
 * noData for the flush action. The cluster-wide summary endpoints stamp their queries with the
 * current time. The simple and tenant SQL endpoints take a caller-supplied startTime and endTime
 * window instead. The handlers share no state beyond the injected services, so their calls can
 * come in any order.
 */
package com.veldevel.ocp.server.common.controller.perf.oas;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.security.authorization.InnerEvaluate;
import com.veldevel.ocp.perf.oas.OasSessionStatService;
import com.veldevel.ocp.perf.oas.OasStatService;
import com.veldevel.ocp.perf.oas.OasStatServiceAsync;
import com.veldevel.ocp.perf.oas.model.OasClusterStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatClusterInfoStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatNewSqlStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatOutlineStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatSessionStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatSqlStat;
import com.veldevel.ocp.perf.oas.model.OasClusterStatTransactionStat;
import com.veldevel.ocp.perf.oas.model.OasTenantSessionStat;
import com.veldevel.ocp.perf.oas.model.OasTenantSqlStat;
import com.veldevel.ocp.perf.sql.OasSimpleStatService;
import com.veldevel.ocp.perf.sql.diag.SqlTuningService;
import com.veldevel.ocp.perf.sql.model.OasCloudClusterStat;
import com.veldevel.ocp.perf.sql.model.OasTenantStat;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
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
@AuditIgnore
public class OasController {

    /**
     * Injection is optional here and for the async service below, so the field stays null when no
     * such bean exists. The handlers that use these fields need the bean to be configured.
     */
    @Autowired(required = false)
    private OasStatService oasStatService;

    @Autowired(required = false)
    private OasStatServiceAsync oasStatServiceAsync;

    @Autowired
    private OasSimpleStatService oasSimpleStatService;

    @Autowired
    private OasSessionStatService sessionStatService;

    @Autowired
    private SqlTuningService sqlTuningService;

    @Operation(summary = "集群诊断信息汇总", operationId = "oasClusterStat", description = "集群诊断信息汇总")
    @GetMapping(value = "/clusters/performance/statistics", produces = {"application/json"})
    @InnerEvaluate
    public IterableResponse<OasClusterStat> clusterPerformanceStats(
            @Parameter(description = "集群ID", required = false)
            @RequestParam(value = "clusterIds", required = false) String clusterIds) {
        // The instant is read once, so whichever branch runs below uses the same reference time.
        OffsetDateTime currentTime = OffsetDateTime.now();
        // A missing clusterIds parameter means all clusters. An empty string is not treated as
        // missing: split yields one empty token, and Long.valueOf then throws
        // NumberFormatException.
        if (clusterIds == null) {
            return ResponseBuilder.iterable(oasStatService.getAllClusterStat(currentTime));
        }
        // Parses a comma-separated list, so "3, 7,9" becomes [3, 7, 9]. The trim allows spaces
        // around the commas. Any non-numeric token throws NumberFormatException, and duplicate ids
        // are kept as given.
        List<Long> clusterIdList = Arrays.stream(clusterIds.split(","))
                .map(l -> Long.valueOf(l.trim())).collect(Collectors.toList());
        return ResponseBuilder.iterable(oasStatService.getClusterStat(clusterIdList, currentTime));
    }


    @Operation(summary = "集群诊断信息初始框架集群基础信息", operationId = "oasClusterStatAsync", description = "集群诊断信息初始框架集群基础信息")
    @GetMapping(value = "/clusters/performance/clusters/statistics", produces = {"application/json"})
    @InnerEvaluate
    public IterableResponse<OasClusterStatClusterInfoStat> clusterPerformanceStatsClusterInfo() {

        // Returns only the basic cluster information for the initial view. The SQL, transaction,
        // session and outline figures are fetched separately by the endpoints that follow.
        return ResponseBuilder.iterable(oasStatServiceAsync.getAllClusterStatClusterInfo(OffsetDateTime.now()));
    }

    @Operation(summary = "集群诊断sql信息", operationId = "oasClusterSqlAsync", description = "集群诊断sql信息")
    @GetMapping(value = "/clusters/performance/sql/statistics", produces = {"application/json"})
    @InnerEvaluate
    public IterableResponse<OasClusterStatSqlStat> clusterPerformanceStatsSql() {
        // Returns the cluster SQL statistics that exclude new SQL. New SQL is served on its own by
        // the newSql endpoint.
        return ResponseBuilder.iterable(oasStatServiceAsync.getAllClusterStatSqlWithOutNew(OffsetDateTime.now()));
    }

    @Operation(summary = "集群诊断sql信息-新增sql", operationId = "oasClusterNewSqlAsync",
            description = "集群诊断sql信息-新增sql")
    @GetMapping(value = "/clusters/performance/newSql/statistics", produces = {"application/json"})
    @InnerEvaluate
    public IterableResponse<OasClusterStatNewSqlStat> clusterPerformanceStatsNewSql() {
        // Returns the counterpart of the sql endpoint, limited to new SQL only.
        return ResponseBuilder.iterable(oasStatServiceAsync.getAllClusterStatSqlNewOnly(OffsetDateTime.now()));
    }

    @Operation(summary = "集群诊断事务信息", operationId = "oasClusterTransactionsAsync", description = "集群诊断事务信息")
    @GetMapping(value = "/clusters/performance/transactions/statistics", produces = {"application/json"})
    @InnerEvaluate
    public IterableResponse<OasClusterStatTransactionStat> clusterPerformanceStatsTransaction() {
        // Unlike the other async endpoints, the transaction statistics call receives no timestamp.
        return ResponseBuilder.iterable(oasStatServiceAsync.getAllClusterStatTransaction());
    }

    @Operation(summary = "集群诊断会话信息", operationId = "oasClusterSessionsAsync", description = "集群诊断会话信息")
    @GetMapping(value = "/clusters/performance/sessions/statistics", produces = {"application/json"})
    @InnerEvaluate
    public IterableResponse<OasClusterStatSessionStat> clusterPerformanceStatsSession() {
        // The session statistics call also receives no timestamp.
        return ResponseBuilder.iterable(oasStatServiceAsync.getAllClusterStatSession());
    }

    @Operation(summary = "集群诊断优化次数", operationId = "oasClusterOutlinesAsync", description = "集群诊断优化次数")
    @GetMapping(value = "/clusters/performance/outlines/statistics", produces = {"application/json"})
    @InnerEvaluate
    public IterableResponse<OasClusterStatOutlineStat> clusterPerformanceStatsOutline() {
        // The outline statistics are computed as of the current time.
        return ResponseBuilder.iterable(oasStatServiceAsync.getAllClusterStatOutLine(OffsetDateTime.now()));
    }


    @Operation(summary = "集群简易诊断信息汇总,公有云场景使用", operationId = "oasClusterSimpleStat",
            description = "集群简易诊断信息汇总")
    @GetMapping(value = "/clusters/performance/simple/statistics", produces = {"application/json"})
    @InnerEvaluate
    public IterableResponse<OasCloudClusterStat> clusterSimplePerformanceStats(
            @Parameter(description = "区间开始时间", required = true)
            @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true)
            @RequestParam("endTime") OffsetDateTime endTime,
            @Parameter(description = "集群ID", required = false)
            @RequestParam(value = "clusterIds", required = false) String clusterIds,
            @Parameter(description = "是否只返回用户数据")
            @RequestParam(value = "onlyUserSql", required = false) Boolean onlyUserSql,
            @Parameter(description = "是否只返回可疑SQL的数据")
            @RequestParam(value = "onlyAnomalySql", required = false) Boolean onlyAnomalySql) {
        // Missing clusterIds again means all clusters. onlyUserSql and onlyAnomalySql are
        // forwarded unchanged, so they are null when the caller omits them.
        if (clusterIds == null) {
            return ResponseBuilder
                    .iterable(oasSimpleStatService.getAllClusterStat(startTime, endTime, onlyUserSql, onlyAnomalySql));
        }
        // The ids are parsed the same way as in clusterPerformanceStats, with the same
        // NumberFormatException on an empty or non-numeric token.
        List<Long> clusterIdList = Arrays.stream(clusterIds.split(","))
                .map(l -> Long.valueOf(l.trim())).collect(Collectors.toList());
        return ResponseBuilder
                .iterable(oasSimpleStatService.getClusterStat(startTime, endTime, onlyUserSql, onlyAnomalySql,
                        clusterIdList));
    }

    @Operation(summary = "集群下各租户简易版本SQL统计，公有云场景使用", operationId = "oasTenantSimpleStat",
            description = "集群下各租户简易版本SQL统计")
    @GetMapping(value = "/clusters/{clusterId}/tenants/performance/simple/statistics",
            produces = {"application/json"})
    @InnerEvaluate
    public IterableResponse<OasTenantStat> tenantPerformanceStats(
            @Parameter(description = "集群Id")
            @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "区间开始时间", required = true)
            @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true)
            @RequestParam("endTime") OffsetDateTime endTime,
            @Parameter(description = "是否只返回用户数据")
            @RequestParam(value = "onlyUserSql", required = false) Boolean onlyUserSql,
            @Parameter(description = "是否只返回可疑SQL的数据")
            @RequestParam(value = "onlyAnomalySql", required = false) Boolean onlyAnomalySql) {
        // The service expects clusterId after the time window, which differs from the order of the
        // handler parameters. Keep this in mind when adding arguments.
        return ResponseBuilder
                .iterable(oasSimpleStatService.getTenantStat(startTime, endTime, clusterId, onlyUserSql,
                        onlyAnomalySql));
    }

    @Operation(summary = "集群下各租户维度的SQL诊断统计，包括：可疑SQL， SLOW SQL, 高危SQL， 新增SQL",
            operationId = "oasTenantStat", description = "集群下各租户维度的SQL诊断统计，包括：可疑SQL， SLOW SQL, 高危SQL， 新增SQL")
    @GetMapping(value = "/clusters/{clusterId}/tenants/performance/sql/statistics", produces = {"application/json"})
    @InnerEvaluate
    public IterableResponse<OasTenantSqlStat> tenantSqlPerformanceStats(
            @Parameter(description = "集群Id")
            @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "区间开始时间", required = false)
            @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = false)
            @RequestParam("endTime") OffsetDateTime endTime) {

        // Both time parameters use @RequestParam with no required=false, so Spring's default makes
        // them mandatory during binding. The Parameter descriptions mark them as not required, but
        // a request without them is still rejected before this call runs.
        return ResponseBuilder.iterable(oasStatService.getTenantSqlStat(clusterId, startTime, endTime));
    }

    @Operation(summary = "集群下各租户维度的会话统计, 包括：全部会话数、活跃会话数、死锁数",
            operationId = "oasTenantSessionStat", description = "集群下各租户维度的会话统计，包括：全部会话数、活跃会话数、死锁数")
    @GetMapping(value = "/clusters/{clusterId}/tenants/performance/session/statistics",
            produces = {"application/json"})
    @InnerEvaluate
    public IterableResponse<OasTenantSessionStat> tenantSessionPerformanceStats(
            @Parameter(description = "集群Id")
            @PathVariable("clusterId") Long clusterId) {

        // Session statistics take only the cluster id, with no time window, so they reflect
        // whatever state the service reads at call time.
        return ResponseBuilder.iterable(sessionStatService.getTenantSessionStat(clusterId));
    }

    @ApiOperation(summary = "刷新 SQL 的 PlanCache", operationId = "flushPlanCacheBySqlId")
    @PostMapping(value = "/clusters/{clusterId}/tenants/{tenantId}/sqls/{sqlId}/flushPlanCache",
            produces = {"application/json"})
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse flushPlanCacheBySqlId(
            @Parameter(description = "集群Id") @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "数据库名称") @RequestParam("dbName") String dbName,
            @Parameter(description = "SQL_ID") @PathVariable("sqlId") String sqlId) {
        // The response carries no data. Any exception thrown by the tuning service propagates to
        // Spring's error handling, so no response is built.
        sqlTuningService.flushPlanCache(clusterId, tenantId, dbName, sqlId);
        return ResponseBuilder.noData();
    }

}
