/*
 * Provides two read-only endpoints for a tenant's materialized views: the list of views and the
 * list of their refresh records. Both check TENANT:READ on tenantId, pass only tenantId and any
 * filters to MViewServiceImpl, and wrap the result with ResponseBuilder.iterable. Audit events are
 * filed under cluster management.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.obops.internal.tenant.mview.MViewServiceImpl;
import com.veldevel.ocp.obsdk.operator.mview.model.ObMView;
import com.veldevel.ocp.obsdk.operator.mview.model.ObMViewRefreshRecord;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@Validated
@RequestMapping(value = "/api/v2")
@RestController
@Tag(name = "OceanBase Tenant MView", description = "OceanBase 租户物化视图分析")
@AuditResource(eventType = EventType.OB_CLUSTER_MANAGEMENT, resourceType = ResourceType.OB_CLUSTER)
public class ObTenantMViewController {

    /**
     * Concrete service implementation that backs both endpoints of this controller.
     */
    @Autowired
    private MViewServiceImpl mViewServiceImpl;

    @ApiOperation(
            summary = "获取租户的物化视图列表",
            description = "获取租户的物化视图列表，访问权限：CLUSTER:#id:TENANT:#tenantId:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/mviews",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<ObMView> listMViews(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // The full list is returned with no paging or filtering; the cluster id in the path serves
        // routing only.
        return ResponseBuilder.iterable(mViewServiceImpl.listMViewsByTenant(tenantId));
    }

    @ApiOperation(
            summary = "获取租户的物化视图刷新记录列表",
            description = "获取租户的物化视图刷新记录列表，访问权限：CLUSTER:#id:TENANT:#tenantId:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/mviews/history",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<ObMViewRefreshRecord> listMViewRefreshRecords(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "开始时间", required = false) @RequestParam(value = "startTime", required = false)
                    OffsetDateTime startTime,
            @Parameter(description = "结束时间", required = false) @RequestParam(value = "endTime", required = false)
                    OffsetDateTime endTime,
            @Parameter(description = "是否只返回超时记录", required = false)
            @RequestParam(value = "onlyTimeout", required = false, defaultValue = "false") boolean onlyTimeout) {
        // startTime and endTime are optional and reach the service as null when omitted, so the
        // service decides how an open bound is treated; onlyTimeout becomes false when absent,
        // e.g. a request with only onlyTimeout=true calls the service with (tenantId, null, null,
        // true).
        return ResponseBuilder
                .iterable(mViewServiceImpl.listMViewRefreshRecords(tenantId, startTime, endTime, onlyTimeout));
    }

}
