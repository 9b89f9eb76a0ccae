/*
 * Serves, through three read-only GET endpoints under /api/v2/ob/perf, the attribute metadata
 * lists for the TopSQL, SQL trend and plan trend views. Each handler forwards its optional locale
 * to the single injected SqlStatAttributeService and wraps the returned list with
 * ResponseBuilder.iterable. The handlers share no state besides that service, and no call order is
 * required between them.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.perf.sql.SqlStatAttributeService;
import com.veldevel.ocp.perf.sql.model.PlanStatSampleAttribute;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummaryAttribute;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatTrendAttribute;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Deprecated
@RestController
@Validated
@RequestMapping("/api/v2")
@AuditIgnore
public class ObSqlStatMetadataController {

    /**
     * Field-injected by Spring, so it is only set on a container-managed instance; all three
     * handlers depend on it.
     */
    @Autowired
    private SqlStatAttributeService sqlStatAttributeService;

    /**
     * The class-level prefix joins this mapping to give GET /api/v2/ob/perf/topSql/attributes, and
     * the two handlers below follow the same pattern with sqlTrends and planTrends.
     */
    @ApiOperation(summary = "TopSQL指标的元数据", operationId = "topSqlAttributes")
    @GetMapping("/ob/perf/topSql/attributes")
    @PermitAll
    public IterableResponse<SqlAuditStatSummaryAttribute> sqlStatDetailAttribute(
        @Parameter(description = "地区语言") @RequestParam(value = "locale", required = false) String locale) {
        // Because locale is optional, a request without it passes null straight to the service,
        // which decides any fallback.
        return ResponseBuilder.iterable(sqlStatAttributeService.listSqlStatDetailAttribute(locale));
    }

    @ApiOperation(summary = "SqlTrends指标的元数据", operationId = "sqlTrendsAttributes")
    @GetMapping("/ob/perf/sqlTrends/attributes")
    @PermitAll
    public IterableResponse<SqlAuditStatTrendAttribute> sqlStatSampleAttributes(
        @Parameter(description = "地区语言") @RequestParam(value = "locale", required = false) String locale) {
        // Delegates to the service's sample-attribute list even though the declared element type
        // is SqlAuditStatTrendAttribute, so the two must stay aligned if either changes.
        return ResponseBuilder.iterable(sqlStatAttributeService.listSqlStatSampleAttribute(locale));
    }

    @ApiOperation(summary = "PlanTrends指标的元数据", operationId = "planTrendsAttributes")
    @GetMapping("/ob/perf/planTrends/attributes")
    @PermitAll
    public IterableResponse<PlanStatSampleAttribute> planStatSampleAttributes(
        @Parameter(description = "地区语言") @RequestParam(value = "locale", required = false) String locale) {
        // Same delegation as the handlers above, using the plan variant of the service call.
        return ResponseBuilder.iterable(sqlStatAttributeService.listPlanStatSampleAttribute(locale));
    }
}
