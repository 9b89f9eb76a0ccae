/*
 * Exposes REST endpoints under /api/v2 for reading a tenant's resource-management settings and for
 * managing its consumer groups and resource plans: creating, listing, changing, deleting, enabling
 * and disabling them. Every handler takes the same path. Spring matches the numeric cluster and
 * tenant ids in the URL, and the PreAuthorize expression checks a READ or UPDATE permit against
 * the tenant id. Any request body is then validated, and the call is forwarded to the single
 * TenantResourceService field. The result is wrapped through ResponseBuilder as one object, an
 * iterable, or an empty success response. The cluster id is part of each path, but only the tenant
 * id, names and bodies reach the service.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.obops.resource.TenantResourceService;
import com.veldevel.ocp.obops.resource.model.ConsumerGroup;
import com.veldevel.ocp.obops.resource.model.ObTenantResourceConfig;
import com.veldevel.ocp.obops.resource.model.ResourcePlan;
import com.veldevel.ocp.obops.resource.param.CreateConsumerGroupParam;
import com.veldevel.ocp.obops.resource.param.CreateResourcePlanParam;
import com.veldevel.ocp.obops.resource.param.ModifyConsumerGroupParam;
import com.veldevel.ocp.obops.resource.param.ModifyResourcePlanParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Class-level Validated turns on Spring's method-level constraint checking, which works together
 * with the Valid request bodies below. AuditResource tags these handlers as tenant-management
 * events on a tenant resource.
 */
@Slf4j
@RestController
@Validated
@RequestMapping(value = "/api/v2")
@Tag(name = "OceanBase Tenant Resource", description = "OceanBase 租户内资源管理")
@AuditResource(eventType = EventType.OB_TENANT_MANAGEMENT, resourceType = ResourceType.OB_TENANT)
public class ObTenantResourceController {

    /**
     * Sole collaborator, injected by Spring; all consumer-group and plan work is delegated to it,
     * and the controller keeps no other state.
     */
    @Autowired
    private TenantResourceService tenantResourceService;

    /**
     * The {id:[\\d]+} and {tenantId:[\\d]+} patterns mean a path such as
     * /clusters/abc/tenants/7/... does not match this mapping at all, so non-digit ids never reach
     * the Long conversion. Read access is checked with TENANT:READ against the tenant id only.
     */
    @ApiOperation(summary = "获取租户资源管理参数")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/resourceConfig",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<ObTenantResourceConfig> getTenantResourceConfig(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId) {
        // The cluster id completes the URL, but the lookup is keyed on tenantId alone; the service
        // result is returned as a single-object response.
        return ResponseBuilder.single(tenantResourceService.getTenantResourceConfig(tenantId));
    }

    /**
     * Lists the tenant's consumer groups under the same tenant-scoped READ check as the config
     * endpoint.
     */
    @ApiOperation(summary = "获取资源组列表")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/consumerGroups",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<ConsumerGroup> listConsumerGroups(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId) {
        // The service's collection is wrapped as an iterable response without any filtering or
        // paging in this controller.
        return ResponseBuilder.iterable(tenantResourceService.listConsumerGroups(tenantId));
    }

    /**
     * Creating a group needs TENANT:UPDATE. The JSON body must satisfy the constraints declared on
     * CreateConsumerGroupParam, or validation fails before the service is called.
     */
    @ApiOperation(summary = "创建资源组")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/consumerGroups",
            produces = "application/json", consumes = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<ConsumerGroup> createConsumerGroup(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "创建资源组参数", required = true) @Valid @RequestBody CreateConsumerGroupParam param) {
        // The ConsumerGroup returned by the service, not the request body, becomes the response
        // payload.
        return ResponseBuilder.single(tenantResourceService.createConsumerGroup(tenantId, param));
    }

    /**
     * The group name is taken from the last path segment with no pattern. Any text forming one
     * segment is accepted here and passed on without checks in this controller.
     */
    @ApiOperation(summary = "删除资源组")
    @DeleteMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/consumerGroups/{groupName}",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse deleteConsumerGroup(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "资源组名", required = true) @PathVariable("groupName") String groupName) {
        // Deletion is keyed by tenant id and group name. An exception from the service propagates
        // out of the handler, so the empty success response is built only after the service
        // returns normally.
        tenantResourceService.deleteConsumerGroup(tenantId, groupName);
        return ResponseBuilder.noData();
    }

    /**
     * PATCH applies the validated ModifyConsumerGroupParam to the group named in the path. The
     * path picks the target and the body carries the changes.
     */
    @ApiOperation(summary = "修改资源组")
    @PatchMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/consumerGroups/{groupName}",
            produces = "application/json", consumes = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse modifyConsumerGroup(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "资源组名", required = true) @PathVariable("groupName") String groupName,
            @Parameter(description = "修改资源组参数", required = true) @Valid @RequestBody ModifyConsumerGroupParam param) {
        // Runs before the response is built, so a failure here means no success response is sent.
        tenantResourceService.modifyConsumerGroup(tenantId, groupName, param);
        return ResponseBuilder.noData();
    }

    /**
     * Lists the tenant's resource plans under the READ permit; like the group list, it is scoped
     * by tenant id only.
     */
    @ApiOperation(summary = "获取资源管理计划列表")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/resourcePlans",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<ResourcePlan> listResourcePlans(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId) {
        // The service's plan collection is passed straight into an iterable response.
        return ResponseBuilder.iterable(tenantResourceService.listResourcePlans(tenantId));
    }

    /**
     * Fetches one plan by the name in the path. The name has no pattern constraint, so matching it
     * to an existing plan is left to the service.
     */
    @ApiOperation(summary = "获取资源管理计划")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/resourcePlans/{planName}",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<ResourcePlan> getResourcePlan(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "计划名", required = true) @PathVariable("planName") String planName) {
        // The plan returned by the service is wrapped as a single-object response.
        return ResponseBuilder.single(tenantResourceService.getResourcePlan(tenantId, planName));
    }

    /**
     * Creating a plan needs TENANT:UPDATE, and the CreateResourcePlanParam body is validated
     * before the service sees it.
     */
    @ApiOperation(summary = "创建资源管理计划")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/resourcePlans",
            produces = "application/json", consumes = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<ResourcePlan> createResourcePlan(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "创建资源管理计划参数", required = true) @Valid @RequestBody CreateResourcePlanParam param) {
        // The ResourcePlan returned by the service becomes the response payload.
        return ResponseBuilder.single(tenantResourceService.createResourcePlan(tenantId, param));
    }

    /**
     * Removes the plan named in the path; it needs the same UPDATE permit as the other write
     * endpoints.
     */
    @ApiOperation(summary = "删除资源管理计划")
    @DeleteMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/resourcePlans/{planName}",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse deleteResourcePlan(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "计划名", required = true) @PathVariable("planName") String planName) {
        // The service is called with tenant id and plan name only; the cluster id from the path is
        // not forwarded.
        tenantResourceService.deleteResourcePlan(tenantId, planName);
        return ResponseBuilder.noData();
    }

    /**
     * PATCH applies the validated ModifyResourcePlanParam to the plan named in the path.
     */
    @ApiOperation(summary = "修改资源管理计划")
    @PatchMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/resourcePlans/{planName}",
            produces = "application/json", consumes = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse modifyResourcePlan(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "计划名", required = true) @PathVariable("planName") String planName,
            @Parameter(description = "修改资源管理计划参数", required = true) @Valid @RequestBody ModifyResourcePlanParam param) {
        // Only after this call returns normally is the empty success response produced.
        tenantResourceService.modifyResourcePlan(tenantId, planName, param);
        return ResponseBuilder.noData();
    }

    /**
     * Enabling is a POST on an /enable sub-path that consumes no body, so only the tenant id and
     * plan name reach the service.
     */
    @ApiOperation(summary = "开启资源管理计划")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/resourcePlans/{planName}/enable",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse enableResourcePlan(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "计划名", required = true) @PathVariable("planName") String planName) {
        // The empty success response follows only when enableResourcePlan returns without
        // throwing.
        tenantResourceService.enableResourcePlan(tenantId, planName);
        return ResponseBuilder.noData();
    }

    /**
     * Mirror of the enable endpoint on a /disable sub-path, with the same UPDATE permit and no
     * request body.
     */
    @ApiOperation(summary = "关闭资源管理计划")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/resourcePlans/{planName}/disable",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse disableResourcePlan(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "计划名", required = true) @PathVariable("planName") String planName) {
        // Delegates the state change to the service by tenant id and plan name, then returns an
        // empty success response.
        tenantResourceService.disableResourcePlan(tenantId, planName);
        return ResponseBuilder.noData();
    }

}
