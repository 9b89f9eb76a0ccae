/*
 * Provides two tenant-scoped routes over NewSqlStatService: one lists SQL audit summaries for a
 * time window, and the other labels a given SQL list for that window. Both take the cluster and
 * tenant ids from the path, copy the request values into a query param built with a builder, and
 * require TENANT:READ. The listing route wraps its result with ResponseBuilder, while the labeling
 * route returns the list directly and is excluded from audit.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.perf.sql.NewSqlStatService;
import com.veldevel.ocp.perf.sql.model.NewSqlLabelStat;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.param.QueryNewSqlLabelParam;
import com.veldevel.ocp.perf.sql.param.QueryNewSqlLabelParamAggregation;
import com.veldevel.ocp.perf.sql.param.QueryNewSqlParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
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
@RequestMapping("/api/v2/ob/clusters/{clusterId}/tenants/{tenantId}")
@Tag(name = "OceanBase Performance NewSQL", description = "OceanBase Performance NewSQL")
@AuditResource(eventType = EventType.SQL_PERF_MANAGEMENT, resourceType = ResourceType.OB_TENANT)
public class ObNewSqlController {

    /**
     * This is package-private field injection, which Spring sets after construction. If the class
     * is built by hand, for example in a unit test without a context, the field stays null.
     */
    @Autowired
    NewSqlStatService newSqlStatService;

    /**
     * Because the route produces JSON, a request whose Accept header rules out application/json
     * gets 406 Not Acceptable before this method runs.
     */
    @ApiOperation(summary = "查询NewSQL信息", operationId = "queryNewSql", description = "查询NewSQL的信息")
    @GetMapping(value = "/newSql", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<SqlAuditStatSummary> listNewSql(@Parameter(description = "集群Id") @PathVariable("clusterId")
            Long clusterId, @Parameter(description = "租户Id") @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "服务器Id") @RequestParam(value = "serverId", required = false) Long serverId,
            @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime,
            @Parameter(description = "最多返回数据条数") @RequestParam(value = "limit", required = false) Long limit,
            @Parameter(description = "SQL关键词") @RequestParam(value = "sqlText", required = false) String sqlText,
            @Parameter(description = "Sql文本长度") @RequestParam(value = "sqlTextLength", required = false)
            Integer sqlTextLength,
            @Parameter(description = "是否包含内部SQL") @RequestParam(value = "inner", required = false) Boolean inner,
            @Parameter(description = "自定义列") @RequestParam(value = "customColumns", required = false)
            List<String> customColumns,
            @Parameter(description = "自定义过滤表达式， 多个过滤条件用and 或 or 连接")
            @RequestParam(value = "filterExpression", required = false) String filterExpression) {
        // Only startTime and endTime are required, and each optional value the caller leaves out
        // stays null in the param. For example, omitting limit and inner passes limit=null and
        // inner=null, so any default comes from the service. filterExpression is passed on as the
        // raw string the caller sent.
        QueryNewSqlParam param = QueryNewSqlParam.builder().clusterId(clusterId).tenantId(tenantId)
                .startTime(startTime).endTime(endTime).serverId(serverId).sqlText(sqlText).limit(limit)
                .customColumns(customColumns).filterExpression(filterExpression).inner(inner)
                .sqlTextLength(sqlTextLength).build();
        return ResponseBuilder.iterable(newSqlStatService.newSql(param));
    }

    /**
     * Takes the SQL list in a JSON body over POST and needs only TENANT:READ. AuditIgnore leaves
     * this route out of the audit that the class-level annotation sets up.
     */
    @ApiOperation(summary = "新增Sql打标", description = "判断是否为新增Sql")
    @PostMapping(value = "/newSql/label", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    @AuditIgnore
    public List<NewSqlLabelStat> newSqlLabel(
            @Parameter(description = "集群Id", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "租户Id", required = true) @PathVariable("tenantId") Long tenantId,
            @Valid @RequestBody QueryNewSqlLabelParamAggregation param) {
        // Cluster and tenant always come from the path, never the body, and only the time range
        // and SQL list are copied from the aggregation body. For example, a body with a start, an
        // end and three SQL entries yields a param holding those three entries with the path ids.
        QueryNewSqlLabelParam p = QueryNewSqlLabelParam.builder().clusterId(clusterId).tenantId(tenantId)
                .startTime(param.getStartTime()).endTime(param.getEndTime()).sqlList(param.getSqlList()).build();
        // Unlike listNewSql, the service's list is returned without ResponseBuilder, so the list
        // itself is the method's return value.
        return newSqlStatService.label(p);
    }
}
