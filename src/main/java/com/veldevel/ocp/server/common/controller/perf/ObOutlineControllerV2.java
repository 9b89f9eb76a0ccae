/*
 * Exposes one read-only endpoint that returns the recorded outline operation history for a cluster
 * within a time window. It passes the path and query parameters straight to the injected
 * OutlineService and wraps the result with ResponseBuilder.iterable.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.perf.sql.diag.OutlineService;
import com.veldevel.ocp.perf.sql.diag.model.Outline;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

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

/**
 * The clusterId placeholder sits in the class-level path, so any handler added here gets it from
 * the URL. The single handler binds it and uses it for the permission check.
 */
@RestController
@Validated
@RequestMapping("/api/v2/ob/clusters/{clusterId}")
@Tag(name = "OceanBase Performance SQL outline V2", description = "OceanBase Performance SQL outline V2")
@AuditIgnore
public class ObOutlineControllerV2 {

    @Autowired
    private OutlineService outlineService;

    @GetMapping("/outlines/history")
    @ApiOperation(summary = "查询outline的操作历史", description = "查询outline的操作历史")
    @PreAuthorize("hasPermit('CLUSTER:READ', #clusterId)")
    public IterableResponse<Outline> getSqlOutlineHistory(
            @Parameter(description = "集群Id", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Query startTime", required = true) @RequestParam("startTime") OffsetDateTime startTime,
            @Parameter(description = "Query endTime", required = true) @RequestParam("endTime") OffsetDateTime endTime) {
        // No param object is built here: clusterId, startTime and endTime go to getOutlineHistory
        // positionally, in that order.
        return ResponseBuilder.iterable(outlineService.getOutlineHistory(clusterId, startTime, endTime));
    }

}
