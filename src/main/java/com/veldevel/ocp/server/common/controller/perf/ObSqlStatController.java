/*
 * Serves HTTP query endpoints that report SQL execution statistics, plan data, texts and samples
 * for a database cluster, scoped either to one tenant or to the whole cluster. Each handler copies
 * its path and query values into a query-parameter object, passes it to exactly one of six
 * injected services, and wraps the result with ResponseBuilder as an iterable, single or paginated
 * response. Most handlers fill the parameter object through a builder. The two comparison handlers
 * use setters, and the cluster slow-SQL trend passes plain arguments. Every handler carries a
 * Spring Security pre-authorization expression that runs before its body: sixteen check
 * TENANT:READ against the tenant path variable, and three check CLUSTER:READ against the cluster.
 * The controller holds no state besides the injected services, so handlers are independent and
 * need no call order.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.perf.sql.PlanExplainService;
import com.veldevel.ocp.perf.sql.PlanRawStatService;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.SqlAuditSampleService;
import com.veldevel.ocp.perf.sql.SqlTextService;
import com.veldevel.ocp.perf.sql.SqlTraceService;
import com.veldevel.ocp.perf.sql.model.PlanExplain;
import com.veldevel.ocp.perf.sql.model.PlanStatDetail;
import com.veldevel.ocp.perf.sql.model.PlanStatGroup;
import com.veldevel.ocp.perf.sql.model.PlanStatSample;
import com.veldevel.ocp.perf.sql.model.RequestingSqlText;
import com.veldevel.ocp.perf.sql.model.SeriesValue;
import com.veldevel.ocp.perf.sql.model.SqlAuditSample;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatComparison;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatTrend;
import com.veldevel.ocp.perf.sql.model.SqlExecutionDetailsInfo;
import com.veldevel.ocp.perf.sql.model.SqlQueryDigest;
import com.veldevel.ocp.perf.sql.model.SqlText;
import com.veldevel.ocp.perf.sql.model.TopSqlServerComparison;
import com.veldevel.ocp.perf.sql.param.BatchQuerySqlTextParam;
import com.veldevel.ocp.perf.sql.param.BatchQuerySqlTextRequest;
import com.veldevel.ocp.perf.sql.param.QueryPlanExplainParam;
import com.veldevel.ocp.perf.sql.param.QueryPlanTrendsParam;
import com.veldevel.ocp.perf.sql.param.QuerySqlAuditSampleParam;
import com.veldevel.ocp.perf.sql.param.QuerySqlAuditSampleRawTextParam;
import com.veldevel.ocp.perf.sql.param.QuerySqlDetailsByTraceIdParam;
import com.veldevel.ocp.perf.sql.param.QuerySqlTextParam;
import com.veldevel.ocp.perf.sql.param.QuerySqlTrendsParam;
import com.veldevel.ocp.perf.sql.param.QueryTopPlanParam;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlComparisonParam;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlServerComparisonParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping("/api/v2/ob/clusters/{clusterId}")
@Tag(name = "OceanBase Performance TopSQL", description = "OceanBase Performance TopSQL")
@AuditIgnore
public class ObSqlStatController {

    /**
     * Backs the aggregated-statistics handlers: tenant and cluster TopSQL, the window comparison,
     * the server comparison, the per-SQL trend and the execution digest. This is field injection,
     * so the controller must be created by the Spring container; an instance made with new would
     * leave every service field null.
     */
    @Autowired
    private SqlAuditRawStatService sqlAuditRawStatService;

    /**
     * Backs the tenant and cluster slow-SQL lists, the paged sample list, the raw sample text list
     * and the cluster slow-SQL trend.
     */
    @Autowired
    private SqlAuditSampleService sqlAuditSampleService;

    /**
     * Backs the single SQL text lookup, the batch text lookup and the listing of SQL IDs for a
     * dynamic SQL.
     */
    @Autowired
    private SqlTextService sqlTextService;

    /**
     * Backs the top-plan list, the plan-hash grouped top-plan list and the per-plan trend.
     */
    @Autowired
    private PlanRawStatService planRawStatService;
    /**
     * Used only by the plan explain handler.
     */
    @Autowired
    private PlanExplainService planExplainService;
    /**
     * Used only by the trace-based execution detail handler.
     */
    @Autowired
    private SqlTraceService sqlTraceService;

    /**
     * Returns TopSQL for one tenant over a time window. Request values are copied one to one into
     * a QueryTopSqlParam, with two exceptions: inner is applied only when it is sent, and the
     * advanced search is attached only when all three of its parts are present. mergeDynamicSql
     * and dynamicSql are primitive booleans, so Spring binds an absent value as false rather than
     * null. A request that omits both therefore asks for unmerged results and a non-dynamic SQL ID
     * search.
     */
    @Published(since = "2.5.0")
    @Operation(summary = "查询TopSQL",
            operationId = "topSql",
            description = "查询TopSQL")
    @GetMapping(value = "/tenants/{tenantId}/topSql", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<SqlAuditStatSummary> topSql(
            @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime,
            @Parameter(description = "服务器Id") @RequestParam(value = "serverId", required = false) Long serverId,
            @Parameter(description = "是否包含内部SQL") @RequestParam(value = "inner", required = false) Boolean inner,
            @Parameter(description = "SQL关键词") @RequestParam(value = "sqlText", required = false) String sqlText,
            @Parameter(description = "高级搜索的列") @RequestParam(value = "searchAttr", required = false) String searchAttr,
            @Parameter(description = "高级搜索的运算符") @RequestParam(value = "searchOp", required = false) String searchOp,
            @Parameter(description = "高级搜索的值") @RequestParam(value = "searchVal", required = false) String searchVal,
            @Parameter(description = "最多返回数据条数") @RequestParam(value = "limit", required = false) Long limit,
            @RequestParam(value = "requestingSqlText", required = false)
                    RequestingSqlText requestingSqlText,
            @Parameter(description = "Sql文本长度") @RequestParam(value = "sqlTextLength", required = false) Integer sqlTextLength,
            @Parameter(description = "自定义列") @RequestParam(value = "customColumns", required = false) List<String> customColumns,
            @Parameter(description = "自定义过滤表达式， 多个过滤条件用and 或 or 连接")
            @RequestParam(value = "filterExpression", required = false) String filterExpression,
            @Parameter(description = "返回列表是否归一化 SQL")
            @RequestParam(value = "mergeDynamicSql", required = false) boolean mergeDynamicSql,
            @Parameter(description = "用 SQL ID 搜索时，是否是 动态 SQL")
            @RequestParam(value = "dynamicSql", required = false) boolean dynamicSql) {

        // The builder is kept in a variable instead of being built at once, because the optional
        // inner flag and the search block are added conditionally below before build is called.
        QueryTopSqlParam.Builder builder = QueryTopSqlParam.builder()
                .clusterId(clusterId)
                .tenantId(tenantId)
                .startTime(startTime)
                .endTime(endTime)
                .serverId(serverId)
                .sqlText(sqlText)
                .limit(limit)
                .requestingSqlText(requestingSqlText)
                .filterExpression(filterExpression)
                .customColumns(customColumns)
                .dynamicSql(dynamicSql)
                .mergeDynamicSql(mergeDynamicSql)
                .sqlTextLength(sqlTextLength);

        // inner is a Boolean, not a boolean, so an absent parameter stays null. The builder then
        // keeps whatever default it already holds instead of being forced to false.
        if (inner != null) {
            builder.inner(inner);
        }
        // All three search parts must be non-blank after trimming. If any one is missing, empty or
        // only spaces, no search is attached and the other parts are dropped without an error. For
        // example, searchAttr and searchVal given with searchOp set to "  " attach no search.
        if (StringUtils.isNotBlank(StringUtils.trim(searchAttr))
                && StringUtils.isNotBlank(StringUtils.trim(searchOp))
                && StringUtils.isNotBlank(StringUtils.trim(searchVal))) {
            // The stored values are the original untrimmed strings, so leading or trailing spaces
            // reach the service as sent. The trimming above only decides whether a search is
            // attached at all.
            builder.search(QueryTopSqlParam.Search.builder()
                    .attribute(searchAttr)
                    .operator(searchOp)
                    .value(searchVal)
                    .build());
        }

        // The service result is wrapped as an iterable response with no paging. The optional limit
        // passed above is the only size control on this list.
        return ResponseBuilder.iterable(sqlAuditRawStatService.topSql(builder.build()));
    }

    /**
     * Compares tenant TopSQL in a target window against a baseline window. Both windows are
     * required query parameters, but this method does not compare them for order or overlap, so
     * any such rule is left to the service. The server list is optional, and mergeDynamicSql
     * defaults to false when absent.
     */
    @Operation(summary = "TopSQL对比",
            operationId = "topSqlComparison",
            description = "TopSQL对比")
    @GetMapping(value = "/tenants/{tenantId}/topSql/comparison", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<SqlAuditStatComparison> topSqlComparison(
            @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime,
            @Parameter(description = "基线区间开始时间", required = true) @RequestParam(value = "baselineStartTime") OffsetDateTime baselineStartTime,
            @Parameter(description = "基线区间结束时间", required = true) @RequestParam(value = "baselineEndTime") OffsetDateTime baselineEndTime,
            @Parameter(description = "服务器 Id 列表") @RequestParam(value = "servers", required = false) List<Long> servers,
            @Parameter(description = "返回结果时是否归一化 SQL")
            @RequestParam(value = "mergeDynamicSql", required = false) boolean mergeDynamicSql) {

        // Filled with setters rather than a builder. Its nested base param carries the shared
        // cluster, tenant and target-window identifiers, while the comparison-specific fields sit
        // on this outer object.
        QueryTopSqlComparisonParam param = new QueryTopSqlComparisonParam();
        // Only cluster, tenant and the target window go into the base param. The server filter,
        // the merge flag and the baseline window are not placed inside it.
        param.setBaseParam(QueryTopSqlParam.builder()
                .clusterId(clusterId)
                .startTime(startTime)
                .endTime(endTime)
                .tenantId(tenantId)
                .build());
        // The target window is set here as well as in the base param above. A change to how one is
        // filled should be mirrored in the other so the two copies stay equal.
        param.setStartTime(startTime);
        param.setEndTime(endTime);
        // The baseline bounds are stored only on the outer param and have no copy in the base
        // param.
        param.setBaselineStartTime(baselineStartTime);
        param.setBaselineEndTime(baselineEndTime);
        // Null when the client sends no servers, because the parameter is optional; it is passed
        // on as null rather than as an empty list.
        param.setServers(servers);
        param.setMergeDynamicSql(mergeDynamicSql);
        // The comparison rows come back as a list and are wrapped as an iterable response.
        return ResponseBuilder.iterable(sqlAuditRawStatService.topSqlComparison(param));
    }

    /**
     * Compares how the same tenant's SQL ran on two sets of servers within one window. Both server
     * lists are required, so Spring rejects a request that lacks either one before this body runs.
     * One combined comparison object is returned rather than a list of rows.
     */
    @Operation(summary = "TopSQL 机器之间执行对比",
            operationId = "topSqlServerComparison",
            description = "TopSQL 机器之间执行对比")
    @GetMapping(value = "/tenants/{tenantId}/topSql/server/comparison", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<TopSqlServerComparison> topSqlServerComparison(
            @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime,
            @Parameter(description = "基线机器ServerId", required = true) @RequestParam(value = "baselineServers") List<Long> baselineServers,
            @Parameter(description = "对比机器ServerId", required = true) @RequestParam(value = "servers") List<Long> servers,
            @Parameter(description = "返回结果时是否归一化 SQL")
            @RequestParam(value = "mergeDynamicSql", required = false) boolean mergeDynamicSql) {

        // Filled with setters and has no nested base param, unlike the window comparison above;
        // cluster and tenant are set directly on it.
        QueryTopSqlServerComparisonParam param = new QueryTopSqlServerComparisonParam();
        param.setClusterId(clusterId);
        param.setTenantId(tenantId);
        param.setStartTime(startTime);
        param.setEndTime(endTime);
        // Baseline and compared server IDs are passed exactly as given. Duplicates, or an ID that
        // appears in both lists, are not removed here.
        param.setBaselineServers(baselineServers);
        param.setServers(servers);
        param.setMergeDynamicSql(mergeDynamicSql);

        // Wrapped as a single response, because the service returns one comparison object.
        return ResponseBuilder.single(sqlAuditRawStatService.topSqlServerComparison(param));
    }

    /**
     * Looks up the text of one SQL ID for a tenant within the given window. dbName is optional and
     * becomes null when absent. dynamicSql defaults to false when absent. Both are forwarded
     * unchanged with the path identifiers.
     */
    @Published(since = "2.5.0")
    @ApiOperation(summary = "查询SQL文本",
            description = "查询SQL的文本")
    @GetMapping(value = "/tenants/{tenantId}/sqls/{sqlId}/text", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<SqlText> sqlText(
            @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "DB name", required = false) @RequestParam(value = "dbName", required = false) String dbName,
            @Parameter(description = "SQL_ID") @PathVariable(value = "sqlId") String sqlId,
            @Parameter(description = "是否是 动态 SQL")
            @RequestParam(value = "dynamicSql", required = false) boolean dynamicSql,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime) {
        // The one SqlText from the service is wrapped as a single response. What is returned when
        // nothing matches is decided inside the service, not here.
        return ResponseBuilder.single(sqlTextService.getAny(QuerySqlTextParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .clusterId(clusterId)
                .tenantId(tenantId)
                .dbName(dbName)
                .sqlId(sqlId)
                .dynamicSql(dynamicSql)
                .build()));
    }

    /**
     * Lists the SQL IDs linked to a dynamic SQL ID. Unlike the text lookup above, it has no
     * dynamicSql request parameter. It always sends dynamicSql as true, so the path ID is always
     * passed as a dynamic SQL ID.
     */
    @ApiOperation(summary = "查询动态SQL 对应的 SQL ID",
            operationId = "dynamicSql",
            description = "查询动态SQL 对应的 SQL ID")
    @GetMapping(value = "/tenants/{tenantId}/sqls/{sqlId}/dynamicSql", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<String> listSqlIdForDynamicSql(
            @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "DB name", required = false) @RequestParam(value = "dbName", required = false) String dbName,
            @Parameter(description = "SQL_ID") @PathVariable(value = "sqlId") String sqlId,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime) {
        // Uses the same param type as the single text lookup. The only difference in what is sent
        // is the fixed dynamicSql value and the service method called.
        return ResponseBuilder.iterable(sqlTextService.listSqlIdForDynamicSql(QuerySqlTextParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .clusterId(clusterId)
                .tenantId(tenantId)
                .sqlId(sqlId)
                .dynamicSql(true)
                .dbName(dbName)
                .build()));
    }

    @Published(since = "4.0.1")
    @ApiOperation(summary = "批量查询SQL的文本",
            description = "批量查询SQL的文本")
    @PostMapping(value = "/tenants/{tenantId}/sqls/text", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<SqlText> batchQuerySqlText(
            @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime,
            @Valid @RequestBody BatchQuerySqlTextRequest request) {
        // Each request entry becomes a Pair of dbName and then sqlId, in the order of the request
        // list. Duplicate entries are kept and passed on as separate pairs.
        return ResponseBuilder.iterable(sqlTextService.batchGetSqlText(BatchQuerySqlTextParam.builder()
                .clusterId(clusterId)
                .tenantId(tenantId)
                .startTime(startTime)
                .endTime(endTime)
                .sqlList(request.getSqlList().stream()
                        .map(s -> Pair.of(s.getDbName(), s.getSqlId()))
                        .collect(Collectors.toList()))
                .build()));
    }

    /**
     * Returns the statistics trend of one SQL over the window. serverId, dbName, obDbId and
     * userName are optional filters, each null when absent. dynamicSql is false when absent.
     */
    @Published(since = "2.5.0")
    @ApiOperation(summary = "查询SQL的性能趋势",
            description = "查询SQL的性能趋势")
    @GetMapping(value = "/tenants/{tenantId}/sqls/{sqlId}/trends", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<SqlAuditStatTrend> sqlTrends(
            @Parameter(description = "集群Id", required = true) @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id", required = true) @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "SQL_ID", required = true) @PathVariable(value = "sqlId") String sqlId,
            @Parameter(description = "是否是 动态 SQL")
            @RequestParam(value = "dynamicSql", required = false) boolean dynamicSql,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime,
            @Parameter(description = "服务器Id") @RequestParam(value = "serverId", required = false) Long serverId,
            @Parameter(description = "数据库名称") @RequestParam(value = "dbName", required = false) String dbName,
            @Parameter(description = "数据库ID") @RequestParam(value = "obDbId", required = false) Long obDbId,
            @Parameter(description = "用户名称") @RequestParam(value = "userName", required = false) String userName) {

        // Every value is forwarded unchanged into a trend param. The service returns trend points,
        // which are wrapped as an iterable.
        return ResponseBuilder.iterable(sqlAuditRawStatService.sqlTrends(QuerySqlTrendsParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .clusterId(clusterId)
                .tenantId(tenantId)
                .sqlId(sqlId)
                .dbName(dbName)
                .obDbId(obDbId)
                .userName(userName)
                .serverId(serverId)
                .dynamicSql(dynamicSql)
                .build()));
    }

    /**
     * Returns the top plans for one SQL within the window, always with diagnosis data requested.
     * It filters by server and by database ID. Unlike the grouped variant further down, it has no
     * dbName filter.
     */
    @Published(since = "2.5.0")
    @ApiOperation(summary = "查询SQL的TopPlan",
            operationId = "topPlan")
    @GetMapping(value = "/tenants/{tenantId}/sqls/{sqlId}/topPlan", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<PlanStatDetail> topPlan(
            @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "SQL_ID") @PathVariable(value = "sqlId") String sqlId,
            @Parameter(description = "是否是 动态 SQL")
            @RequestParam(value = "dynamicSql", required = false) boolean dynamicSql,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime,
            @Parameter(description = "服务Id") @RequestParam(value = "serverId", required = false) Long serverId,
            @Parameter(description = "数据库ID") @RequestParam(value = "obDbId", required = false) Long obDbId) {
        // attachDiagnosis is fixed to true here. topPlanGroup fixes it to false, so a change to
        // one does not carry over to the other.
        return ResponseBuilder.iterable(planRawStatService.topPlan(QueryTopPlanParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .clusterId(clusterId)
                .tenantId(tenantId)
                .sqlId(sqlId)
                .serverId(serverId)
                .attachDiagnosis(true)
                .obDbId(obDbId)
                .dynamicSql(dynamicSql)
                .build()));
    }

    @Published(since = "2.5.0")
    @ApiOperation(summary = "查询Plan的趋势",
            operationId = "planTrends")
    @GetMapping(value = "/tenants/{tenantId}/plans/{planUid}/trends", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<PlanStatSample> planTrends(
            @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "计划UID") @PathVariable(value = "planUid") String planUid,
            @Parameter(description = "区间开始时间") @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间") @RequestParam(value = "endTime") OffsetDateTime endTime) {
        // The path planUid is passed to the service as uid.
        return ResponseBuilder.iterable(planRawStatService.planTrends(QueryPlanTrendsParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .clusterId(clusterId)
                .tenantId(tenantId)
                .uid(planUid)
                .build()));
    }

    /**
     * Returns the explain output for one plan UID within the window.
     */
    @Published(since = "2.5.0")
    @ApiOperation(summary = "查询Plan的计划",
            operationId = "planExplain")
    @GetMapping(value = "/tenants/{tenantId}/plans/{planUid}/explain", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<PlanExplain> planExplain(
            @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "PlanUid") @PathVariable(value = "planUid") String planUid,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime) {
        // Carries the same identifiers as the plan trend: cluster, tenant, window and plan UID.
        QueryPlanExplainParam explanParam = QueryPlanExplainParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .clusterId(clusterId)
                .tenantId(tenantId)
                .uid(planUid)
                .build();
        // The service returns an Optional, so an absent plan reaches this method as an empty value
        // rather than as an exception.
        Optional<PlanExplain> optionalPlanExplainByVersion = planExplainService
                .getOptionalPlanExplainByVersion(explanParam);
        // An empty Optional is unwrapped to null and handed to ResponseBuilder.single. A missing
        // plan therefore produces a single response built from null instead of an exception thrown
        // from this method.
        return ResponseBuilder.single(optionalPlanExplainByVersion.orElse(null));
    }

    /**
     * Returns the tenant slow-SQL list. The query is built as in the tenant TopSQL handler, except
     * that customColumns is not accepted. The result comes from the sample service rather than the
     * raw-statistics service. The method takes no Pageable and returns an iterable.
     */
    @PagingApiOperation(summary = "查询SlowSQL",
            description = "查询SlowSQL")
    @GetMapping(value = "/tenants/{tenantId}/slowSql", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<SqlAuditStatSummary> slowSql(
            @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime,
            @Parameter(description = "服务器Id") @RequestParam(value = "serverId", required = false) Long serverId,
            @Parameter(description = "是否包含内部SQL") @RequestParam(value = "inner", required = false) Boolean inner,
            @Parameter(description = "SQL关键词") @RequestParam(value = "sqlText", required = false) String sqlText,
            @Parameter(description = "高级搜索的列") @RequestParam(value = "searchAttr", required = false) String searchAttr,
            @Parameter(description = "高级搜索的运算符") @RequestParam(value = "searchOp", required = false) String searchOp,
            @Parameter(description = "高级搜索的值") @RequestParam(value = "searchVal", required = false) String searchVal,
            @Parameter(description = "最多返回数据条数") @RequestParam(value = "limit", required = false) Long limit,
            @RequestParam(value = "requestingSqlText", required = false)
                    RequestingSqlText requestingSqlText,
            @Parameter(description = "Sql文本长度") @RequestParam(value = "sqlTextLength", required = false) Integer sqlTextLength,
            @Parameter(description = "自定义过滤表达式， 多个过滤条件用and 或 or 连接")
            @RequestParam(value = "filterExpression", required = false) String filterExpression,
            @Parameter(description = "是否是 动态 SQL")
            @RequestParam(value = "dynamicSql", required = false) boolean dynamicSql,
            @Parameter(description = "返回结果时是否归一化 SQL")
            @RequestParam(value = "mergeDynamicSql", required = false) boolean mergeDynamicSql) {

        // Same builder chain as in topSql but without customColumns. inner and search are added
        // conditionally below, before build.
        QueryTopSqlParam.Builder builder = QueryTopSqlParam.builder()
                .clusterId(clusterId)
                .tenantId(tenantId)
                .startTime(startTime)
                .endTime(endTime)
                .serverId(serverId)
                .sqlText(sqlText)
                .limit(limit)
                .requestingSqlText(requestingSqlText)
                .filterExpression(filterExpression)
                .sqlTextLength(sqlTextLength)
                .dynamicSql(dynamicSql)
                .mergeDynamicSql(mergeDynamicSql);
        // An absent inner leaves the builder default untouched rather than setting false.
        if (inner != null) {
            builder.inner(inner);
        }
        // Search is attached only when all three parts are non-blank after trimming, the same rule
        // as in topSql.
        if (StringUtils.isNotBlank(StringUtils.trim(searchAttr))
                && StringUtils.isNotBlank(StringUtils.trim(searchOp))
                && StringUtils.isNotBlank(StringUtils.trim(searchVal))) {
            // The untrimmed strings are stored, as in the other search blocks.
            builder.search(QueryTopSqlParam.Search.builder()
                    .attribute(searchAttr)
                    .operator(searchOp)
                    .value(searchVal)
                    .build());
        }
        // Routed to sqlAuditSampleService.slowSql, not to the raw-statistics service that backs
        // TopSQL.
        return ResponseBuilder.iterable(sqlAuditSampleService.slowSql(builder.build()));
    }

    /**
     * Returns a paged list of audit samples for one SQL. Paging and sorting come from the standard
     * Spring Data page, size and sort query parameters. When none are sent, the default asks for a
     * page size of Integer.MAX_VALUE sorted by requestTime, newest first. cause is required, and
     * the remaining filters are optional.
     */
    @PagingApiOperation(summary = "查询SQL采样",
            description = "查询SQL采样")
    @GetMapping(value = "/tenants/{tenantId}/sqls/{sqlId}/samples", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<SqlAuditSample> sqlSamples(
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "requestTime", direction = Sort.Direction.DESC) Pageable pageable,
            @Parameter(description = "集群Id", required = true) @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id", required = true) @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "SQL_ID", required = true) @PathVariable(value = "sqlId") String sqlId,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime,
            @Parameter(description = "采样原因", required = true) @RequestParam(value = "cause") String cause,
            @Parameter(description = "服务器Id") @RequestParam(value = "serverId", required = false) Long serverId,
            @Parameter(description = "数据库名称") @RequestParam(value = "dbName", required = false) String dbName,
            @Parameter(description = "数据库Id") @RequestParam(value = "obDbId", required = false) Long obDbId,
            @Parameter(description = "用户名称") @RequestParam(value = "userName", required = false) String userName) {

        // The Pageable travels inside the param together with the filters, so applying the page
        // and sort is left to the service.
        QuerySqlAuditSampleParam param = QuerySqlAuditSampleParam.builder()
                .pageable(pageable)
                .clusterId(clusterId)
                .tenantId(tenantId)
                .sqlId(sqlId)
                .startTime(startTime)
                .endTime(endTime)
                .cause(cause)
                .serverId(serverId)
                .dbName(dbName)
                .obDbId(obDbId)
                .userName(userName)
                .build();
        // This is the only handler here that wraps its result with paginated instead of iterable
        // or single.
        return ResponseBuilder.paginated(sqlAuditSampleService.listSqlAuditSamples(param));
    }

    /**
     * Returns raw SQL texts of samples for one SQL. limit defaults to 1 when absent, so by default
     * a single text is requested. An optional traceId is forwarded as a further filter. There is
     * no obDbId filter, unlike the paged sample list.
     */
    @PagingApiOperation(summary = "查询SQL采样的原始文本列表",
            description = "查询SQL采样的原始文本")
    @GetMapping(value = "/tenants/{tenantId}/sqls/{sqlId}/sampleSqlRawTextList", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<String> sampleSqlRawTextList(
            @Parameter(description = "集群Id", required = true) @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id", required = true) @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "SQL_ID", required = true) @PathVariable(value = "sqlId") String sqlId,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime,
            @Parameter(description = "采样原因", required = true) @RequestParam(value = "cause") String cause,
            @Parameter(description = "服务器Id") @RequestParam(value = "serverId", required = false) Long serverId,
            @Parameter(description = "数据库名称") @RequestParam(value = "dbName", required = false) String dbName,
            @Parameter(description = "用户名称") @RequestParam(value = "userName", required = false) String userName,
            @Parameter(description = "trace_id") @RequestParam(value = "traceId", required = false) String traceId,
            @Parameter(description = "limit") @RequestParam(value = "limit", defaultValue = "1", required = false) Long limit) {

        // limit is 1 when omitted because of the defaultValue, and a client value such as 10
        // replaces it. Nothing here bounds it, so zero or negative values reach the service
        // unchanged.
        QuerySqlAuditSampleRawTextParam param = QuerySqlAuditSampleRawTextParam.builder()
                .clusterId(clusterId)
                .tenantId(tenantId)
                .sqlId(sqlId)
                .startTime(startTime)
                .endTime(endTime)
                .cause(cause)
                .serverId(serverId)
                .dbName(dbName)
                .userName(userName)
                .traceId(traceId)
                .limit(limit)
                .build();
        // The service returns plain strings, which are wrapped as an iterable.
        return ResponseBuilder.iterable(sqlAuditSampleService.listSqlAuditSampleRawText(param));
    }

    /**
     * Returns the top plans for one SQL, grouped by plan hash. It filters by dbName and obDbId but
     * not by server. dynamicSql defaults to false when absent.
     */
    @ApiOperation(summary = "查询SQL的TopPlan 按plan hash聚合",
            operationId = "topPlanGroup")
    @GetMapping(value = "/tenants/{tenantId}/sqls/{sqlId}/topPlanGroup", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<PlanStatGroup> topPlanGroup(
            @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "数据库名称") @RequestParam(value = "dbName", required = false) String dbName,
            @Parameter(description = "数据库名称") @RequestParam(value = "obDbId", required = false) Long obDbId,
            @Parameter(description = "SQL_ID") @PathVariable(value = "sqlId") String sqlId,
            @Parameter(description = "是否是 动态 SQL")
            @RequestParam(value = "dynamicSql", required = false) boolean dynamicSql,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime) {
        // Diagnosis is off and outline binding status is requested, the reverse of topPlan, which
        // asks for diagnosis and leaves the outline flag at the builder default.
        return ResponseBuilder.iterable(planRawStatService.topPlanGroup(QueryTopPlanParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .clusterId(clusterId)
                .tenantId(tenantId)
                .sqlId(sqlId)
                .dbName(dbName)
                .obDbId(obDbId)
                .attachDiagnosis(false)
                .attachOutlineBindingStatus(true)
                .dynamicSql(dynamicSql)
                .build()));
    }

    /**
     * Returns an execution digest for one tenant over the window, as a single object rather than a
     * list.
     */
    @Operation(summary = "SQL 执行统计",
            operationId = "sqlDigest",
            description = "SQL 执行统计")
    @GetMapping(value = "/tenants/{tenantId}/sqls/digest", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<SqlQueryDigest> sqlQueryDigest(
            @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id") @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime,
            @Parameter(description = "服务器Id") @RequestParam(value = "serverId", required = false) Long serverId,
            @Parameter(description = "是否包含内部SQL") @RequestParam(value = "inner", required = false) Boolean inner,
            @Parameter(description = "SQL关键词") @RequestParam(value = "sqlText", required = false) String sqlText,
            @Parameter(description = "自定义过滤表达式， 多个过滤条件用and 或 or 连接")
            @RequestParam(value = "filterExpression", required = false) String filterExpression) {
        // The digest param is built from the cluster, tenant and window alone, using the builder
        // defaults for every other field.
        QueryTopSqlParam param = QueryTopSqlParam.builder()
                .clusterId(clusterId)
                .tenantId(tenantId)
                .startTime(startTime)
                .endTime(endTime)
                .build();
        // The single digest object is wrapped as a single response.
        return ResponseBuilder.single(sqlAuditRawStatService.getSqlQueryDigest(param));
    }

    /**
     * Returns the execution details of one SQL under one trace. Here traceId is a path segment, so
     * it is mandatory, unlike its optional form in the raw text list. cause is a required query
     * parameter, and serverId stays optional.
     */
    @GetMapping("/tenants/{tenantId}/sqls/{sqlId}/trace/{traceId}")
    @PagingApiOperation(summary = "查询指定traceId下的SQL执行详情",
            description = "查询指定traceId下的SQL执行详情")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<SqlExecutionDetailsInfo> listSqlDetailsByTraceId(
            @Parameter(description = "集群Id", required = true) @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id", required = true) @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "服务器Id") @RequestParam(value = "serverId", required = false) Long serverId,
            @Parameter(description = "Sql Id", required = true) @PathVariable(value = "sqlId") String sqlId,
            @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime,
            @Parameter(description = "采样原因", required = true) @RequestParam(value = "cause") String cause,
            @Parameter(description = "Trace Id", required = true) @PathVariable(value = "traceId") String traceId) {

        // The trace param carries the sample cause together with the cluster, tenant, server, SQL
        // and trace identifiers and the window.
        QuerySqlDetailsByTraceIdParam queryParam = QuerySqlDetailsByTraceIdParam.builder()
                .clusterId(clusterId)
                .serverId(serverId)
                .tenantId(tenantId)
                .sqlId(sqlId)
                .traceId(traceId)
                .startTime(startTime)
                .endTime(endTime)
                .cause(cause)
                .build();
        // The service returns one details object, which is wrapped as a single response.
        return ResponseBuilder.single(sqlTraceService.listSqlDetailsByTraceId(queryParam));
    }

    /**
     * Returns TopSQL across the whole cluster. Access is checked with CLUSTER:READ against the
     * cluster rather than against a tenant, and there is no tenantId in the path or the param. It
     * adds an optional returnSystemSql flag and always disables statement parsing.
     */
    @Operation(summary = "查询集群的 TopSQL",
        operationId = "clusterTopSql",
        description = "查询集群的 TopSQL")
    @GetMapping(value = "/topSql", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #clusterId)")
    public IterableResponse<SqlAuditStatSummary> clusterTopSql(
        @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
        @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
        @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime,
        @Parameter(description = "服务器Id") @RequestParam(value = "serverId", required = false) Long serverId,
        @Parameter(description = "是否包含内部SQL") @RequestParam(value = "inner", required = false) Boolean inner,
        @Parameter(description = "是否包含系统SQL") @RequestParam(value = "returnSystemSql", required = false)
                Boolean returnSystemSql,
        @Parameter(description = "SQL关键词") @RequestParam(value = "sqlText", required = false) String sqlText,
        @Parameter(description = "高级搜索的列") @RequestParam(value = "searchAttr", required = false) String searchAttr,
        @Parameter(description = "高级搜索的运算符") @RequestParam(value = "searchOp", required = false) String searchOp,
        @Parameter(description = "高级搜索的值") @RequestParam(value = "searchVal", required = false) String searchVal,
        @Parameter(description = "最多返回数据条数") @RequestParam(value = "limit", required = false) Long limit,
        @RequestParam(value = "requestingSqlText", required = false)
            RequestingSqlText requestingSqlText,
        @Parameter(description = "Sql文本长度") @RequestParam(value = "sqlTextLength", required = false)
            Integer sqlTextLength,
        @Parameter(description = "自定义列") @RequestParam(value = "customColumns", required = false)
            List<String> customColumns,
        @Parameter(description = "自定义过滤表达式， 多个过滤条件用and 或 or 连接")
        @RequestParam(value = "filterExpression", required = false) String filterExpression,
        @Parameter(description = "返回列表是否归一化 SQL")
        @RequestParam(value = "mergeDynamicSql", required = false) boolean mergeDynamicSql,
        @Parameter(description = "用 SQL ID 搜索时，是否是 动态 SQL")
        @RequestParam(value = "dynamicSql", required = false) boolean dynamicSql) {

        // No tenantId is set. parseStatement is fixed to false, while the tenant TopSQL handler
        // leaves it at the builder default.
        QueryTopSqlParam.Builder builder = QueryTopSqlParam.builder()
            .clusterId(clusterId)
            .startTime(startTime)
            .endTime(endTime)
            .serverId(serverId)
            .sqlText(sqlText)
            .limit(limit)
            .requestingSqlText(requestingSqlText)
            .filterExpression(filterExpression)
            .customColumns(customColumns)
            .parseStatement(false)
            .sqlTextLength(sqlTextLength)
            .dynamicSql(dynamicSql)
            .mergeDynamicSql(mergeDynamicSql);

        // Like inner, returnSystemSql is applied only when sent, so an absent value keeps the
        // builder default instead of forcing false.
        if (returnSystemSql != null) {
            builder.returnSystemSql(returnSystemSql);
        }

        // An absent inner leaves the builder default in place.
        if (inner != null) {
            builder.inner(inner);
        }
        // Same rule as the tenant handlers: search is attached only when attribute, operator and
        // value are all non-blank after trimming.
        if (StringUtils.isNotBlank(StringUtils.trim(searchAttr))
            && StringUtils.isNotBlank(StringUtils.trim(searchOp))
            && StringUtils.isNotBlank(StringUtils.trim(searchVal))) {
            builder.search(QueryTopSqlParam.Search.builder()
                .attribute(searchAttr)
                .operator(searchOp)
                .value(searchVal)
                .build());
        }

        // Calls clusterTopSql on the raw-statistics service, the cluster counterpart of the tenant
        // topSql call.
        return ResponseBuilder.iterable(sqlAuditRawStatService.clusterTopSql(builder.build()));
    }

    /**
     * Returns the slow-SQL list across the cluster, with access checked against the cluster. The
     * query is built as in the tenant slow-SQL handler, minus tenantId.
     */
    @Operation(summary = "查询集群级别的SlowSQL",
        operationId = "clusterSlowSql",
        description = "查询集群级别SlowSQL")
    @GetMapping(value = "/slowSql", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #clusterId)")
    public IterableResponse<SqlAuditStatSummary> clusterSlowSql(
        @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
        @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
        @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime,
        @Parameter(description = "服务器Id") @RequestParam(value = "serverId", required = false) Long serverId,
        @Parameter(description = "是否包含内部SQL") @RequestParam(value = "inner", required = false) Boolean inner,
        @Parameter(description = "SQL关键词") @RequestParam(value = "sqlText", required = false) String sqlText,
        @Parameter(description = "高级搜索的列") @RequestParam(value = "searchAttr", required = false) String searchAttr,
        @Parameter(description = "高级搜索的运算符") @RequestParam(value = "searchOp", required = false) String searchOp,
        @Parameter(description = "高级搜索的值") @RequestParam(value = "searchVal", required = false) String searchVal,
        @Parameter(description = "最多返回数据条数") @RequestParam(value = "limit", required = false) Long limit,
        @RequestParam(value = "requestingSqlText", required = false)
            RequestingSqlText requestingSqlText,
        @Parameter(description = "Sql文本长度") @RequestParam(value = "sqlTextLength", required = false)
            Integer sqlTextLength,
        @Parameter(description = "自定义过滤表达式， 多个过滤条件用and 或 or 连接")
        @RequestParam(value = "filterExpression", required = false) String filterExpression,
        @Parameter(description = "是否是 动态 SQL")
        @RequestParam(value = "dynamicSql", required = false) boolean dynamicSql,
        @Parameter(description = "返回结果时是否归一化 SQL")
        @RequestParam(value = "mergeDynamicSql", required = false) boolean mergeDynamicSql) {

        // Unlike clusterTopSql, neither parseStatement nor returnSystemSql is set here, so both
        // stay at their builder defaults.
        QueryTopSqlParam.Builder builder = QueryTopSqlParam.builder()
            .clusterId(clusterId)
            .startTime(startTime)
            .endTime(endTime)
            .serverId(serverId)
            .sqlText(sqlText)
            .limit(limit)
            .requestingSqlText(requestingSqlText)
            .filterExpression(filterExpression)
            .sqlTextLength(sqlTextLength)
            .dynamicSql(dynamicSql)
            .mergeDynamicSql(mergeDynamicSql);

        // An absent inner leaves the builder default in place.
        if (inner != null) {
            builder.inner(inner);
        }
        // Search is attached only when all three parts are non-blank after trimming.
        if (StringUtils.isNotBlank(StringUtils.trim(searchAttr))
            && StringUtils.isNotBlank(StringUtils.trim(searchOp))
            && StringUtils.isNotBlank(StringUtils.trim(searchVal))) {
            builder.search(QueryTopSqlParam.Search.builder()
                .attribute(searchAttr)
                .operator(searchOp)
                .value(searchVal)
                .build());
        }
        // Routed to the sample service's cluster slow-SQL method.
        return ResponseBuilder.iterable(sqlAuditSampleService.clusterSlowSql(builder.build()));
    }

    /**
     * Returns the trend of slow-SQL counts across the cluster for the window. It has no filters
     * beyond cluster and time.
     */
    @Operation(summary = "查询集群级别的SlowSQL的个数趋势",
        operationId = "clusterSlowSqlTendency",
        description = "查询集群级别SlowSQL个数趋势")
    @GetMapping(value = "/slowSql/trends", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #clusterId)")
    public IterableResponse<SeriesValue> clusterSlowSqlTendency(
        @Parameter(description = "集群Id") @PathVariable(value = "clusterId") Long clusterId,
        @Parameter(description = "区间开始时间", required = true) @RequestParam(value = "startTime") OffsetDateTime startTime,
        @Parameter(description = "区间结束时间", required = true) @RequestParam(value = "endTime") OffsetDateTime endTime) {

        // The three values go straight to the service without a param object, and the returned
        // series points are wrapped as an iterable.
        return ResponseBuilder.iterable(
            sqlAuditSampleService.clusterSlowSqlTendency(clusterId, startTime, endTime));
    }

}
