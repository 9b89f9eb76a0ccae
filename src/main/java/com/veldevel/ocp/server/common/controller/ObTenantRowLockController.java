/*
 * Serves one read-only endpoint that returns the row locks of a tenant in a cluster. A request
 * first passes a TENANT:READ permit check on the tenant id. The cluster id and tenant id are then
 * handed to the row-lock service, and its result is returned as an iterable response.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.obops.internal.tenant.rowlock.RowLockServiceImpl;
import com.veldevel.ocp.obops.tenant.model.rowlock.RowLock;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Validated enables method-level constraint checks; AuditResource classifies this endpoint as a
 * tenant-management event on a tenant resource.
 */
@Slf4j
@RestController
@Validated
@RequestMapping(value = "/api/v2")
@Tag(name = "OceanBase Tenant Rowlock", description = "OceanBase 租户行锁检测")
@AuditResource(eventType = EventType.OB_TENANT_MANAGEMENT, resourceType = ResourceType.OB_TENANT)
public class ObTenantRowLockController {

    /**
     * Injected as the concrete RowLockServiceImpl class, so Spring resolves a bean of that exact
     * type.
     */
    @Autowired
    private RowLockServiceImpl rowLockService;

    /**
     * Only digit-string ids match this mapping. The permission check uses the tenant id alone,
     * although the description mentions both the cluster and tenant ids.
     */
    @ApiOperation(summary = "查询租户行锁", description = "查询租户行锁，访问权限：CLUSTER:#id:TENANT:#tenantId:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/rowlock", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<RowLock> describeInstanceLockStatistics(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // Both ids are forwarded, cluster id first and tenant id second, and the resulting
        // collection is wrapped without filtering.
        return ResponseBuilder.iterable(rowLockService.listRowlocksByTenant(id, tenantId));
    }

}
