/*
 * Serves HTTP endpoints under one cluster path for SQL diagnosis: aggregated and per-SQL diagnosis
 * lists, databases with dubious SQL, tuning advice, suspicious-SQL trends, per-tenant diagnosis
 * settings and anomaly-event root cause analysis. Each handler checks a `hasPermit` expression
 * against the tenant or cluster id, then makes one call to one of four injected services and wraps
 * the result with `ResponseBuilder`. Handlers that take many filters first pack them into a
 * `QueryDiagnosisParam`; the others pass their arguments straight through. No handler keeps state
 * between requests beyond the injected services, and no handler depends on another being called
 * first.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.property.PropertyMeta;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.diagnosis.AnomalyEventRootCauseAnalysisService;
import com.veldevel.ocp.diagnosis.enums.AnomalyEvent;
import com.veldevel.ocp.diagnosis.model.RootCause;
import com.veldevel.ocp.perf.sql.diag.SqlDiagnoseConfigService;
import com.veldevel.ocp.perf.sql.diag.SqlDiagnosisService;
import com.veldevel.ocp.perf.sql.diag.SqlTuningService;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosis;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosisAggregation;
import com.veldevel.ocp.perf.sql.diag.param.QueryDiagnosisParam;
import com.veldevel.ocp.perf.sql.model.SeriesValue;
import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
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
@RequestMapping("/api/v2/ob/clusters/{clusterId}")
@Tag(name = "OceanBase Performance SQL diagnose", description = "OceanBase Performance SQL diagnose")
@AuditIgnore
public class ObSqlDiagController {

    /**
     * Backs the aggregated and per-SQL diagnosis lists, the database-name list and the cluster
     * trend series.
     */
    @Autowired
    private SqlDiagnosisService diagnosisService;
    /**
     * Backs only the SQL advice endpoint.
     */
    @Autowired
    private SqlTuningService sqlTuningService;
    /**
     * Backs only the anomaly-event root cause endpoint.
     */
    @Autowired
    private AnomalyEventRootCauseAnalysisService rootCauseAnalysisService;
    /**
     * Backs the tenant-level diagnosis property listing and update.
     */
    @Autowired
    private SqlDiagnoseConfigService sqlDiagnoseConfigService;

    /**
     * Lists diagnosis aggregations for one tenant over a time window. The page default has size
     * `Integer.MAX_VALUE`, so a request without paging parameters gets every row in one page,
     * ordered by `sumElapsedTime` descending. The two primitive boolean flags bind to false when
     * absent, while `inner` stays null when absent. `sqlId` is optional at binding despite its
     * documented `required`.
     */
    @GetMapping("/tenants/{tenantId}/sqls/diagnosis")
    @PagingApiOperation(summary = "查询租户某段时间的SQL诊断结果", description = "查询租户某段时间的SQL诊断结果")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<SqlDiagnosisAggregation> getTenantSqlDiagnosis(
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "sumElapsedTime",
            direction = Sort.Direction.DESC) Pageable pageable,
        @Parameter(description = "集群Id", required = true) @PathVariable("clusterId") Long clusterId,
        @Parameter(description = "租户Id", required = true) @PathVariable("tenantId") Long tenantId,
        @Parameter(description = "DB name") @RequestParam(value = "dbName", required = false) String dbName,
        @Parameter(description = "是否包含内部SQL") @RequestParam(value = "inner", required = false) Boolean inner,
        @Parameter(description = "SQL关键词") @RequestParam(value = "sqlText", required = false) String sqlText,
        @Parameter(description = "高级搜索的列") @RequestParam(value = "searchAttr", required = false) String searchAttr,
        @Parameter(description = "高级搜索的运算符") @RequestParam(value = "searchOp", required = false) String searchOp,
        @Parameter(description = "高级搜索的值") @RequestParam(value = "searchVal", required = false) String searchVal,
        @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
        @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime,
        @Parameter(description = "Sql文本长度") @RequestParam(value = "sqlTextLength", required = false) Integer sqlTextLength,
        @Parameter(description = "自定义过滤表达式， 多个过滤条件用and 或 or 连接") @RequestParam(
            value = "filterExpression", required = false) String filterExpression,
        @Parameter(description = "SQL_ID", required = true) @RequestParam(value = "sqlId", required = false)
            String sqlId,
        @Parameter(description = "返回列表是否归一化 SQL") @RequestParam(value = "mergeDynamicSql", required = false)
            boolean mergeDynamicSql,
        @Parameter(description = "是否是 动态 SQL") @RequestParam(value = "dynamicSql", required = false) boolean dynamicSql) {
        // Copies every filter into the query object, renaming the short
        // `searchAttr`/`searchOp`/`searchVal` parameters to their builder names. Filters that were
        // not sent stay null, so the service must treat null as "no filter".
        QueryDiagnosisParam queryParam = QueryDiagnosisParam.builder()
            .clusterId(clusterId)
            .tenantId(tenantId)
            .dbName(dbName)
            .startTime(startTime)
            .endTime(endTime)
            .inner(inner)
            .sqlText(sqlText)
            .searchAttribute(searchAttr)
            .searchOperator(searchOp)
            .searchValue(searchVal)
            .sqlTextLength(sqlTextLength)
            .filterExpression(filterExpression)
            .dynamicSql(dynamicSql)
            .mergeDynamicSql(mergeDynamicSql)
            .sqlId(sqlId)
            .build();
        // The service pages and sorts with the caller's `Pageable`; the builder only wraps its
        // result in the paginated response shape.
        return ResponseBuilder.paginated(diagnosisService.listSqlDiagnosisAggregation(queryParam, pageable));
    }

    /**
     * Returns the per-execution diagnosis rows for one SQL id taken from the path. Paging defaults
     * match the tenant listing: all rows, sorted by `sumElapsedTime` descending. `dbName` and
     * `obDbId` are both optional at binding, so either, both or neither may reach the service.
     */
    @GetMapping("/tenants/{tenantId}/sqls/{sqlId}/diagnosis")
    @PagingApiOperation(summary = "查询SQL某段时间的SQL诊断结果", operationId = "getSqlDiagnosis",
        description = "查询SQL某段时间的SQL诊断结果")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<SqlDiagnosis> getDiagnosisDetail(
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "sumElapsedTime",
            direction = Sort.Direction.DESC) Pageable pageable,
        @Parameter(description = "集群Id", required = true) @PathVariable("clusterId") Long clusterId,
        @Parameter(description = "租户Id", required = true) @PathVariable("tenantId") Long tenantId,
        @Parameter(description = "DB name", required = true) @RequestParam(value = "dbName", required = false)
            String dbName,
        @Parameter(description = "DB id") @RequestParam(value = "obDbId", required = false) Long obDbId,
        @Parameter(description = "SQL Id", required = true) @PathVariable("sqlId") String sqlId,
        @Parameter(description = "是否是 动态 SQL") @RequestParam(value = "dynamicSql", required = false) boolean dynamicSql,
        @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
        @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime) {
        // Only the identifying fields, the window and `dynamicSql` are set here. Search,
        // filter-expression and merge options from the listing endpoint are left unset for this
        // detail query.
        QueryDiagnosisParam queryParam = QueryDiagnosisParam.builder()
            .clusterId(clusterId)
            .tenantId(tenantId)
            .dbName(dbName)
            .sqlId(sqlId)
            .startTime(startTime)
            .endTime(endTime)
            .obDbId(obDbId)
            .dynamicSql(dynamicSql)
            .build();
        return ResponseBuilder.paginated(diagnosisService.listSqlDiagnosis(queryParam, pageable));
    }

    /**
     * Returns the database names the service reports for the tenant and window, with no paging.
     * The endpoint is tagged as paging for the API docs but takes no `Pageable`.
     */
    @GetMapping("/tenants/{tenantId}/diagnosis/databases")
    @PagingApiOperation(summary = "查询租户有可疑SQL的数据库列表", operationId = "getTenantDubiousDatabases",
        description = "查询租户有可疑SQL的数据库列表")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<String> listDatabases(
        @Parameter(description = "集群唯一标识符", required = true) @PathVariable("clusterId") Long clusterId,
        @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
        @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
        @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime) {
        // Fills only the scope and the time window; every other filter on the query object stays
        // unset.
        QueryDiagnosisParam queryParam = QueryDiagnosisParam.builder()
            .clusterId(clusterId)
            .tenantId(tenantId)
            .startTime(startTime)
            .endTime(endTime)
            .build();
        // The service result is returned as a flat iterable, not a page.
        return ResponseBuilder.iterable(diagnosisService.listDatabaseNames(queryParam));
    }

    /**
     * Returns tuning advice for one SQL id. An absent `type` arrives as null. A value that is not
     * an `AdviceType` constant name fails conversion, so the method body is never reached.
     */
    @GetMapping("/tenants/{tenantId}/sqls/{sqlId}/advices")
    @PagingApiOperation(summary = "获取SQL优化建议", description = "获取SQL优化建议")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<SqlAdvice> getSqlAdvice(
        @Parameter(description = "集群Id", required = true) @PathVariable("clusterId") Long clusterId,
        @Parameter(description = "租户Id", required = true) @PathVariable("tenantId") Long tenantId,
        @Parameter(description = "DB name", required = true) @RequestParam(value = "dbName", required = false)
            String dbName,
        @Parameter(description = "数据库Id") @RequestParam(value = "obDbId", required = false) Long obDbId,
        @Parameter(description = "SQL Id", required = true) @PathVariable("sqlId") String sqlId,
        @Parameter(description = "Advice Type") @RequestParam(value = "type", required = false) AdviceType type,
        @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
        @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime
    ) {
        // All arguments go to the tuning service positionally, so their order must match
        // `getSqlAdvices`: cluster, tenant, db name, db id, sql id, type, start, end.
        return ResponseBuilder
            .iterable(sqlTuningService.getSqlAdvices(clusterId, tenantId, dbName, obDbId, sqlId, type, startTime, endTime));
    }

    /**
     * Cluster-wide counterpart of the tenant aggregation listing. It has the same filters and
     * paging defaults but no tenant in the path, and it is checked against the cluster id instead
     * of the tenant id.
     */
    @GetMapping("/sqls/diagnosis")
    @PagingApiOperation(summary = "查询集群某段时间的SQL诊断结果", description = "查询集群某段时间的SQL诊断结果")
    @PreAuthorize("hasPermit('CLUSTER:READ', #clusterId)")
    public PaginatedResponse<SqlDiagnosisAggregation> getClusterSqlDiagnosis(
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "sumElapsedTime",
            direction = Sort.Direction.DESC) Pageable pageable,
        @Parameter(description = "集群Id", required = true) @PathVariable("clusterId") Long clusterId,
        @Parameter(description = "DB name", required = false) @RequestParam(value = "dbName", required = false)
            String dbName,
        @Parameter(description = "是否包含内部SQL") @RequestParam(value = "inner", required = false) Boolean inner,
        @Parameter(description = "SQL关键词") @RequestParam(value = "sqlText", required = false) String sqlText,
        @Parameter(description = "高级搜索的列") @RequestParam(value = "searchAttr", required = false) String searchAttr,
        @Parameter(description = "高级搜索的运算符") @RequestParam(value = "searchOp", required = false) String searchOp,
        @Parameter(description = "高级搜索的值") @RequestParam(value = "searchVal", required = false) String searchVal,
        @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
        @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime,
        @Parameter(description = "Sql文本长度") @RequestParam(value = "sqlTextLength", required = false) Integer sqlTextLength,
        @Parameter(description = "自定义过滤表达式， 多个过滤条件用and 或 or 连接") @RequestParam(
            value = "filterExpression", required = false) String filterExpression,
        @Parameter(description = "SQL_ID", required = true) @RequestParam(value = "sqlId", required = false)
            String sqlId,
        @Parameter(description = "返回列表是否归一化 SQL") @RequestParam(value = "mergeDynamicSql", required = false)
            boolean mergeDynamicSql,
        @Parameter(description = "是否是 动态 SQL") @RequestParam(value = "dynamicSql", required = false) boolean dynamicSql) {
        // Same mapping as the tenant listing except that `tenantId` is never set, so the query
        // object carries no tenant scope.
        QueryDiagnosisParam queryParam = QueryDiagnosisParam.builder()
            .clusterId(clusterId)
            .dbName(dbName)
            .startTime(startTime)
            .endTime(endTime)
            .inner(inner)
            .sqlText(sqlText)
            .searchAttribute(searchAttr)
            .searchOperator(searchOp)
            .searchValue(searchVal)
            .sqlTextLength(sqlTextLength)
            .filterExpression(filterExpression)
            .dynamicSql(dynamicSql)
            .mergeDynamicSql(mergeDynamicSql)
            .sqlId(sqlId)
            .build();
        // Calls the cluster-level service method rather than the tenant one, although both receive
        // the same kind of query object.
        return ResponseBuilder
            .paginated(diagnosisService.listClusterSqlDiagnosisAggregation(queryParam, pageable));
    }

    /**
     * Lists SQL diagnosis properties for a tenant. The optional `keyLike` is passed through
     * unchanged, and null means no key filter. The service decides the paging, since no `Pageable`
     * is accepted.
     */
    @Operation(summary = "查询租户级别SQL诊断配置", description = "查询租户级别SQL诊断配置")
    @GetMapping(value = "/tenants/{tenantId}/sqls/diagnosis/config/properties")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<PropertyMeta> getTenantSqlDiagnosisConfigs(
        @Parameter(description = "集群Id", required = true) @PathVariable("clusterId") Long clusterId,
        @Parameter(description = "租户Id", required = true) @PathVariable("tenantId") Long tenantId,
        @RequestParam(name = "keyLike", required = false) String keyLike) {
        // The returned collection is wrapped as a paginated response as-is.
        return ResponseBuilder
            .paginated(sqlDiagnoseConfigService.getSqlDiagnoseConfigs(clusterId, tenantId, keyLike));
    }

    /**
     * Updates one property of a tenant's SQL diagnosis settings and requires `TENANT:UPDATE`
     * instead of read permission. The `{id:[\\d]+}` pattern only matches digit-only ids; for
     * example, `/properties/12` reaches this method and `/properties/abc` does not match it.
     */
    @Operation(summary = "修改租户级别SQL诊断配置", description = "修改租户级别SQL诊断配置")
    @PostMapping(value = "/tenants/{tenantId}/sqls/diagnosis/config/properties/{id:[\\d]+}")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<PropertyMeta> updateTenantSqlDiagnosisConfigs(
        @Parameter(description = "集群Id", required = true) @PathVariable("clusterId") Long clusterId,
        @Parameter(description = "租户Id", required = true) @PathVariable("tenantId") Long tenantId,
        @PathVariable long id,
        @RequestParam("newValue") String newValue) {
        // `newValue` may arrive in encrypted form. `decryptIfNeeded` runs before the service call,
        // so the service always receives the value that `decryptIfNeeded` returns.
        String rawValue = SensitiveDataUtils.decryptIfNeeded(newValue);
        // Returns the property as reported by the service after the update.
        return ResponseBuilder.single(sqlDiagnoseConfigService.updateSqlDiagnoseConfigs(clusterId,
            tenantId, id, rawValue));
    }

    /**
     * Returns the suspicious-SQL count series for the whole cluster over the window, as JSON.
     */
    @Operation(summary = "查询集群级别的可疑SQL的个数趋势", operationId = "clusterSqlDiagnosisTendency", description = "查询集群级别可疑SQL个数趋势")
    @GetMapping(value = "/sqls/diagnosis/trends", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #clusterId)")
    public IterableResponse<SeriesValue> clusterSqlDiagnosisTendency(
        @Parameter(description = "集群Id") @PathVariable("clusterId") Long clusterId,
        @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
        @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime
    ) {
        // Cluster id and window bounds are passed straight to the service, which builds the
        // series.
        return ResponseBuilder
            .iterable(diagnosisService.clusterSqlDiagnosisTendency(clusterId, startTime, endTime));
    }

    /**
     * Runs root cause analysis for one anomaly event on one server address within the window. It
     * is checked against cluster read permission only.
     */
    @Operation(summary = "异常事件根因分析", operationId = "getRootCauseOfAnomalyEvent", description = "异常事件根因分析")
    @GetMapping(value = "/analysis/rootCause", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #clusterId)")
    public SuccessResponse<RootCause> getRootCauseOfAnomalyEvent(
        @Parameter(description = "集群Id") @PathVariable("clusterId") Long clusterId,
        @Parameter(description = "ServerIp", required = true) @RequestParam("serverIp") String serverIp,
        @Parameter(description = "Event", required = true) @RequestParam("event") String event,
        @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
        @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime
    ) {
        // `AnomalyEvent.valueOf` needs the exact, case-sensitive constant name and throws
        // `IllegalArgumentException` otherwise. The time window is converted to instants, so both
        // bounds keep the same moment but lose their offsets. The final argument to `analyze` is
        // always null here.
        RootCause res = rootCauseAnalysisService
                .analyze(clusterId, serverIp, AnomalyEvent.valueOf(event), Interval.of(startTime.toInstant(), endTime.toInstant()), null);
        // The analysis result is returned as a single-object response.
        return ResponseBuilder.single(res);
    }
}
