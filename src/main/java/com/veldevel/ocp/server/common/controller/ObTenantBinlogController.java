/*
 * Exposes REST endpoints under /api/v2 for one tenant's Binlog service: query, activate,
 * deactivate, modify and an activation pre-check, plus a cluster-wide list of Binlog instances.
 * The tenant endpoints pass only tenantId, plus any request body, to TenantBinlogManager and wrap
 * its result with ResponseBuilder.single. The cluster list goes to BinlogInstanceService and is
 * wrapped with ResponseBuilder.iterable. Spring Security checks a permit before each handler runs,
 * and the class-level audit annotation files events as tenant management on the tenant resource
 * type.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.binlog.BinlogInstanceService;
import com.veldevel.ocp.binlog.TenantBinlogManager;
import com.veldevel.ocp.binlog.model.ActiveBinlogPreCheckResult;
import com.veldevel.ocp.binlog.model.TenantBinlogService;
import com.veldevel.ocp.binlog.request.ActivateTenantBinlogServiceRequest;
import com.veldevel.ocp.binlog.request.ActiveBinlogPreCheckRequest;
import com.veldevel.ocp.binlog.request.ModifyTenantBinlogServiceRequest;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Tenant Binlog", description = "租户 Binlog 服务管理")
@AuditResource(eventType = EventType.OB_TENANT_MANAGEMENT, resourceType = ResourceType.OB_TENANT)
public class ObTenantBinlogController {

    /**
     * Serves every tenant-scoped call below; the activate, deactivate and modify calls return a
     * TaskInstance that goes back to the client unchanged inside the single response.
     */
    @Autowired
    private TenantBinlogManager tenantBinlogManager;

    @Resource
    private BinlogInstanceService binlogInstanceService;

    /**
     * The {id:[\\d]+} and {tenantId:[\\d]+} path patterns match digits only, so a request with a
     * non-numeric segment is not mapped to these handlers.
     */
    @ApiOperation(summary = "查询租户 Binlog 服务")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/binlogService",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<TenantBinlogService> getTenantBinlogService(
            @Parameter(description = "集群 ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户 ID", required = true) @PathVariable("tenantId") Long tenantId) {
        // The permit is checked against tenantId, and tenantId alone is handed to the manager, so
        // the cluster id in the path takes part in routing only.
        return ResponseBuilder.single(tenantBinlogManager.getTenantBinlogService(tenantId));
    }

    @ApiOperation(summary = "开通租户 Binlog 服务")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/binlogService/activate",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<TaskInstance> activateTenantBinlogService(
            @Parameter(description = "集群 ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户 ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "开通租户 Binlog 服务请求", required = true) @Valid @RequestBody ActivateTenantBinlogServiceRequest request) {
        // @Valid runs bean validation on the request body before this method is entered, so a body
        // that breaks its constraints is rejected without reaching the manager.
        return ResponseBuilder.single(tenantBinlogManager.activateTenantBinlogService(tenantId, request));
    }

    @ApiOperation(summary = "关闭租户 Binlog 服务")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/binlogService/deactivate",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<TaskInstance> deactivateTenantBinlogService(
            @Parameter(description = "集群 ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户 ID", required = true) @PathVariable("tenantId") Long tenantId) {
        // Deactivation takes no body; like activation and modification it needs TENANT:UPDATE and
        // returns the manager's TaskInstance.
        return ResponseBuilder.single(tenantBinlogManager.deactivateTenantBinlogService(tenantId));
    }

    @ApiOperation(summary = "修改租户 Binlog 服务")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/binlogService/modify",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<TaskInstance> modifyTenantBinlogService(
            @Parameter(description = "集群 ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户 ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "修改租户 Binlog 服务请求", required = true) @Valid @RequestBody ModifyTenantBinlogServiceRequest request) {
        // Modification follows the same path as activation: a validated body plus tenantId go to
        // the manager, and the resulting TaskInstance is wrapped.
        return ResponseBuilder.single(tenantBinlogManager.modifyTenantBinlogService(tenantId, request));
    }

    @ApiOperation(summary = "查询集群内所有的租户 Binlog 服务")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/binlogService", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<BinlogInstance> listObClusterRelatedBinlogService(
            @Parameter(description = "集群 ID", required = true) @PathVariable("id") Long id) {
        // Unlike the tenant endpoints, the permit here is CLUSTER:READ checked on the cluster id,
        // and the path has no tenantId segment, so the result spans every tenant of that cluster.
        return ResponseBuilder.iterable(binlogInstanceService.listBinlogInstancesByObClusterId(id));
    }

    @ApiOperation(summary = "开通租户 Binlog 服务预检查")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/binlogService/activePreCheck",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<ActiveBinlogPreCheckResult> activeBinlogServicePreCheck(
            @Parameter(description = "集群 ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户 ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "开通租户 Binlog 预检查请求", required = true) @Valid @RequestBody ActiveBinlogPreCheckRequest request) {
        // The pre-check is a POST with a validated body, yet it needs only TENANT:READ, the same
        // permit as the query, and it returns an ActiveBinlogPreCheckResult rather than a task.
        return ResponseBuilder.single(tenantBinlogManager.activeTenantBinlogServicePreCheck(tenantId, request));
    }

}
