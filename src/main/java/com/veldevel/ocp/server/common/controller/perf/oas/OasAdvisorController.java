/*
 * Exposes one GET endpoint that returns SQL tuning advice for a cluster over a time window,
 * optionally narrowed to a tenant and capped by a limit on analysed SQL statements. Request values
 * are bound from the path and query string and handed unchanged to OasSqlTuningService, whose
 * result is wrapped by ResponseBuilder.iterable. Access is gated per request by a Spring Security
 * expression checked before the method body runs.
 */
package com.veldevel.ocp.server.common.controller.perf.oas;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.perf.oas.OasSqlTuningService;
import com.veldevel.ocp.perf.oas.model.SqlTuningAdvice;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping("/api/v2/ob/clusters/{clusterId}")
@Tag(name = "Advisor of OceanBase Autonomous Service", description = "Advisor of OceanBase Autonomous Service")
@AuditIgnore
public class OasAdvisorController {

    /**
     * Field-injected by Spring; the only collaborator of this controller.
     */
    @Autowired
    private OasSqlTuningService sqlTuningService;

    @GetMapping("/sqls/advices")
    @PagingApiOperation(
        operationId = "getClusterSqlAdvice",
        summary = "获取集群级别的 SQL 优化建议",
        description = "获取集群级别的 SQL 优化建议"
    )
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<SqlTuningAdvice> getSqlAdvice(
        @Parameter(description = "集群Id", required = true) @PathVariable("clusterId") Long clusterId,
        @Parameter(description = "租户Id", required = false) @RequestParam(value = "tenantId", required = false) Long tenantId,
        @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
        @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime,
        @Parameter(description = "最多分析 SQL 条数", required = false) @RequestParam(value = "limit", required = false) Integer limit
    ) {
        // When absent, tenantId and limit reach the service as null, and nothing here checks that
        // startTime precedes endTime, so such rules belong to the service.
        return ResponseBuilder.iterable(sqlTuningService.getSqlTuningAdvices(clusterId, tenantId, startTime, endTime,
            limit));
    }
}
