/*
 * Lets callers create, drop and list SQL outlines for one tenant, taking the cluster and tenant
 * ids from the class-level path prefix. Create and drop read their options from a validated JSON
 * body plus the sqlId path segment, and return an empty success response once McOutlineService
 * returns. Listing passes its optional filters straight through. All three routes require
 * TENANT:UPDATE on the tenant and are tagged for audit as SQL performance management on a tenant
 * resource.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.perf.sql.McOutlineService;
import com.veldevel.ocp.perf.sql.diag.model.Outline;
import com.veldevel.ocp.perf.sql.diag.param.McCreateOutlineParam;
import com.veldevel.ocp.perf.sql.diag.param.McDropOutlineParam;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Validated turns on Spring's method-level constraint checking for this bean, alongside the Valid
 * request bodies below.
 */
@RestController
@Validated
@RequestMapping("/api/v2/ob/clusters/{clusterId}/tenants/{tenantId}")
@Tag(name = "OceanBase Multi cloud Performance SQL outline", description = "OceanBase Performance SQL outline")
@AuditResource(eventType = EventType.SQL_PERF_MANAGEMENT, resourceType = ResourceType.OB_TENANT)
public class ObMcOutlineController {

    @Autowired
    private McOutlineService mcOutlineService;

    /**
     * A body that breaks McCreateOutlineParam's constraints is rejected before this method runs,
     * so the service never receives it. Only dbName and hint are read from the body, and sqlId
     * comes from the path.
     */
    @PostMapping(value = "/sqls/{sqlId}/createOutline")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse createOutline(@Parameter(description = "集群Id", required = true)
            @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id", required = true) @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "SQL Id", required = true) @PathVariable(value = "sqlId") String sqlId,
            @Valid @RequestBody McCreateOutlineParam param) {
        mcOutlineService.createOutline(clusterId, tenantId, param.getDbName(), param.getHint(), sqlId);
        // Any exception from the service propagates, so reaching this line means the outline call
        // returned normally.
        return ResponseBuilder.noData();
    }

    @PostMapping(value = "/sqls/{sqlId}/dropOutline")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse dropOutline(
            @Parameter(description = "集群Id", required = true) @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id", required = true) @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "SQL Id", required = true) @PathVariable(value = "sqlId") String sqlId,
            @Valid @RequestBody McDropOutlineParam param) {
        // Dropping takes no hint: only the database name from the body and the sqlId from the path
        // are passed on.
        mcOutlineService.dropOutline(clusterId, tenantId, param.getDbName(), sqlId);
        return ResponseBuilder.noData();
    }

    /**
     * All three query filters are optional and reach the service exactly as given, including null
     * for attachPerfData when it is absent. Listing needs the same TENANT:UPDATE permission as the
     * write routes.
     */
    @GetMapping(value = "/getOutline")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public IterableResponse<Outline> getOutline(
            @Parameter(description = "集群Id", required = true) @PathVariable(value = "clusterId") Long clusterId,
            @Parameter(description = "租户Id", required = true) @PathVariable(value = "tenantId") Long tenantId,
            @Parameter(description = "DB name", required = false) @RequestParam(value = "dbName", required = false) String dbName,
            @Parameter(description = "SQL Id", required = false) @RequestParam(value = "sqlId", required = false) String sqlId,
            @Parameter(description = "attach perf data", required = false)
            @RequestParam(value = "attachPerfData", required = false) Boolean attachPerfData) {
        return ResponseBuilder.iterable(mcOutlineService.getOutline(clusterId, tenantId, dbName, sqlId, attachPerfData));
    }
}
