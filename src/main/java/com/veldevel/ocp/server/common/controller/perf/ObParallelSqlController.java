/*
 * Serves the parallel SQL listing for one tenant. The handler turns its many query parameters into
 * a QueryTopSqlParam through the builder, calls ParallelSqlService.listParallelSql with it and
 * wraps the result with ResponseBuilder.iterable. The cluster and tenant path ids and the time
 * window are required. Every other input is optional and is simply forwarded, except the inner
 * flag and the three-part advanced search, which the body handles with conditions.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.perf.parallel.sql.ParallelSqlService;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.OffsetDateTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Requests are audited as SQL performance management on a tenant resource. Access is checked per
 * tenant with TENANT:READ, not per cluster.
 */
@RestController
@Validated
@RequestMapping("/api/v2/ob/clusters/{clusterId}/tenants/{tenantId}")
@Tag(name = "OceanBase Performance Parallel Sql", description = "OceanBase Performance Parallel Sql")
@AuditResource(eventType = EventType.SQL_PERF_MANAGEMENT, resourceType = ResourceType.OB_TENANT)
public class ObParallelSqlController {

    @Autowired
    private ParallelSqlService parallelSqlService;

    @GetMapping("/parallelSql")
    @PagingApiOperation(summary = "查询租户某段时间的并行Sql结果", description = "查询租户某段时间的并行Sql结果")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<SqlAuditStatSummary> listParallelSql(
            @Parameter(description = "集群Id", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "租户Id", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "服务器Id") @RequestParam(value = "serverId", required = false) Long serverId,
            @Parameter(description = "是否包含内部SQL") @RequestParam(value = "inner", required = false) Boolean inner,
            @Parameter(description = "Sql关键词") @RequestParam(value = "sqlText", required = false) String sqlText,
            @Parameter(description = "高级搜索的列") @RequestParam(value = "searchAttr", required = false) String searchAttr,
            @Parameter(description = "高级搜索的运算符") @RequestParam(value = "searchOp", required = false) String searchOp,
            @Parameter(description = "高级搜索的值") @RequestParam(value = "searchVal", required = false) String searchVal,
            @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime,
            @Parameter(description = "最多返回数据条数") @RequestParam(value = "limit", required = false) Long limit,
            @Parameter(description = "Sql文本长度") @RequestParam(value = "sqlTextLength", required = false) Integer sqlTextLength,
            @Parameter(description = "自定义列") @RequestParam(value = "customColumns", required = false) List<String> customColumns,
            @Parameter(description = "自定义过滤表达式， " +
                    "多个过滤条件用and 或 or 连接") @RequestParam(value = "filterExpression", required = false) String filterExpression) {
        // Optional values the caller left out arrive as null and go to the builder unchanged,
        // including serverId, limit, sqlTextLength, sqlText, filterExpression and customColumns.
        QueryTopSqlParam.Builder builder = QueryTopSqlParam.builder()
                .clusterId(clusterId)
                .serverId(serverId)
                .tenantId(tenantId)
                .startTime(startTime)
                .endTime(endTime)
                .sqlTextLength(sqlTextLength)
                .limit(limit)
                .sqlText(sqlText)
                .filterExpression(filterExpression)
                .customColumns(customColumns);
        // The inner flag is set only when the caller supplied it. A missing parameter therefore
        // leaves the builder's own value in place instead of overwriting it with null.
        if (inner != null) {
            builder.inner(inner);
        }
        // The advanced search is attached only when attribute, operator and value are all
        // non-blank after trimming, and a null trims to null and counts as blank. For example,
        // searchAttr=a, searchOp=b and searchVal made only of spaces adds no search, and any
        // partial triple is dropped without an error.
        if (StringUtils.isNotBlank(StringUtils.trim(searchAttr))
                && StringUtils.isNotBlank(StringUtils.trim(searchOp))
                && StringUtils.isNotBlank(StringUtils.trim(searchVal))) {
            // The untrimmed strings are stored, so surrounding spaces in a value that passed the
            // check reach the service exactly as sent.
            builder.search(QueryTopSqlParam.Search.builder()
                    .attribute(searchAttr)
                    .operator(searchOp)
                    .value(searchVal)
                    .build()
            );
        }
        return ResponseBuilder.iterable(parallelSqlService.listParallelSql(builder.build()));
    }
}
