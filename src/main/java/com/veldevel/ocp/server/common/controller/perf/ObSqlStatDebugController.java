/*
 * Serves debug views of SQL statistics under /api/v2: SQL stat keys whose text is missing,
 * per-server rollup progress of a cluster, the top SQL between two snapshots, and SQL audit
 * samples from the last few hours. Each handler turns its request parameters into a builder-made
 * param object or a plain id, calls one of four injected services, and wraps the result with
 * ResponseBuilder as an iterable or paginated response. The handlers share no state besides those
 * services and need no call order. @AuditIgnore covers the whole class, and every handler except
 * the sample query is @Hidden from the OpenAPI docs.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.security.authorization.AdminViewer;
import com.veldevel.ocp.perf.awr.AwrDebugService;
import com.veldevel.ocp.perf.sql.SqlAuditSampleService;
import com.veldevel.ocp.perf.sql.SqlStatDebugService;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatKey;
import com.veldevel.ocp.perf.sql.internal.SqlAuditStatRollupMonitorService;
import com.veldevel.ocp.perf.sql.model.SqlAuditSample;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatRollupServerProgress;
import com.veldevel.ocp.perf.sql.model.SqlExecutionStatisticalInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditStatTestParam;
import com.veldevel.ocp.perf.sql.param.QuerySqlAuditSampleParam;
import com.veldevel.ocp.perf.sql.param.QuerySqlTextMissingParam;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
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
@RequestMapping("/api/v2")
@AuditIgnore
public class ObSqlStatDebugController {

    /**
     * Used only by the listSqlTextMissing endpoint.
     */
    @Autowired
    private SqlStatDebugService sqlStatDebugService;

    /**
     * Used only by the rollup-progress endpoint.
     */
    @Autowired
    private SqlAuditStatRollupMonitorService sqlAuditStatRollupMonitorService;

    /**
     * Used only by the snapshot-range top SQL endpoint.
     */
    @Autowired
    private AwrDebugService awrDebugService;

    /**
     * Used only by the SQL sample endpoint.
     */
    @Autowired
    private SqlAuditSampleService sqlAuditSampleService;

    @Hidden
    @PostMapping("/ob/perf/listSqlTextMissing")
    @AdminViewer
    public IterableResponse<SqlAuditStatKey> sqlTextMissing(
            @Parameter(description = "集群Id") @RequestParam(value = "cluster", required = false) final Long clusterId,
            @Parameter(description = "租户Id") @RequestParam(value = "tenant", required = false) final Long tenantId,
            @Parameter(description = "日期") @RequestParam(value = "date", required = false) final String date,
            @Parameter(description = "服务器") @RequestParam(value = "serverId", required = false) final Long serverId,
            @Parameter(description = "最多条数") @RequestParam(value = "limit", required = false) final Long limit) {
        return ResponseBuilder.iterable(sqlStatDebugService
                .sqlTextMissing(QuerySqlTextMissingParam.builder().clusterId(clusterId)
                        .tenantId(tenantId).date(date).serverId(serverId).limit(limit).build()));
    }

    @Hidden
    @GetMapping("/ob/perf/listSqlAuditStatRollupProgress")
    @AdminViewer
    public IterableResponse<SqlAuditStatRollupServerProgress> listSqlAuditStatRollupProgress(
            @Parameter(description = "集群Id") @RequestParam("cluster") final Long clusterId) {
        return ResponseBuilder
                .iterable(sqlAuditStatRollupMonitorService.getClusterProgress(clusterId));
    }

    /**
     * Only tenantId takes part in the TENANT:READ permit expression; clusterId is not checked
     * here.
     */
    @Hidden
    @Operation(summary = "查询性能报告的TopSQL",
            operationId = "tenantTopSqlByRule", description = "查询性能报告的TopSQL")
    @GetMapping(value = "/ob/clusters/{clusterId}/tenants/{tenantId}/test/topSql",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<SqlExecutionStatisticalInfo> tenantTopSqlByRule(
            @Parameter(description = "集群Id") @PathVariable("clusterId") final Long clusterId,
            @Parameter(description = "租户Id") @PathVariable("tenantId") final Long tenantId,
            @Parameter(description = "区间开始快照ID",
                    required = true) @RequestParam("startSnapshotId") final Long startSnapshotId,
            @Parameter(description = "区间结束快照ID",
                    required = true) @RequestParam("endSnapshotId") final Long endSnapshotId,
            @Parameter(description = "排序规则",
                    required = true) @RequestParam("orderBy") final String orderBy) {
        // The tenant path id is stored as obTenantId, and limit is fixed at 10, so the caller
        // cannot ask for more or fewer than ten rows; orderBy is passed on as given as the sort
        // rule.
        SqlAuditStatTestParam param = SqlAuditStatTestParam.builder().clusterId(clusterId)
                .startSnapshotId(startSnapshotId).endSnapshotId(endSnapshotId).obTenantId(tenantId)
                .orderBy(orderBy).limit(10).build();
        return ResponseBuilder.iterable(awrDebugService.topSqlForTest(param));
    }

    /**
     * 查询最近N小时SQL采样
     */
    @PagingApiOperation(summary = "查询最近N个小时的SQL采样", description = "查询SQL采样")
    @GetMapping(value = "/ob/clusters/{clusterId}/tenants/{tenantId}/sqls/samples",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<SqlAuditSample> sqlSamples(
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE,
                    sort = "requestTime", direction = Sort.Direction.DESC) Pageable pageable,
            @Parameter(description = "集群Id", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "租户Id", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "SQL_ID", required = true) @RequestParam(
                    "sqlId") String statementId,
            @Parameter(description = "查询区间",
                    required = true) @RequestParam("timeInterval") Long timeInterval,
            @Parameter(description = "采样原因",
                    required = true) @RequestParam("cause") String cause,
            @Parameter(description = "服务器Id") @RequestParam(value = "serverId",
                    required = false) Long serverId,
            @Parameter(description = "数据库名称") @RequestParam(value = "dbName",
                    required = false) String dbName,
            @Parameter(description = "用户名称") @RequestParam(value = "userName",
                    required = false) String userName) {
        // The window ends now and starts timeInterval hours earlier: with timeInterval 3 at 12:00
        // it spans 09:00 to 12:00. now() is read twice, so the end falls slightly after start plus
        // the interval, and a negative timeInterval puts the start after the end. Unless the
        // client sends paging parameters, the default Pageable asks for Integer.MAX_VALUE rows
        // sorted by requestTime descending, which returns every match in one page, newest first.
        QuerySqlAuditSampleParam param = QuerySqlAuditSampleParam.builder().pageable(pageable)
                .clusterId(clusterId).tenantId(tenantId)
                .sqlId(statementId)
                .startTime(OffsetDateTime.now().minusHours(timeInterval))
                .endTime(OffsetDateTime.now()).cause(cause).serverId(serverId).dbName(dbName)
                .userName(userName).build();
        // The service result goes through a raw Page cast before ResponseBuilder.paginated, so its
        // element type is not checked at compile time.
        return ResponseBuilder.paginated((Page) sqlAuditSampleService.listSqlAuditSamples(param));
    }
}
