/*
 * Exposes REST endpoints under /api/v2/organization that read and change organizations, their
 * member user ids and their resources. Each handler passes its path and body values straight to
 * the injected OrganizationService and wraps the result with ResponseBuilder. Most operations come
 * in two forms: a numeric route whose id is bound as Long, and an /external/ route whose id is
 * bound as String. The static type of that argument decides which service overload Java picks, so
 * the two forms reach different service methods. Reads on numeric ids check an ORGANIZATION:READ
 * permit against that id, while the external reads and the full listing use @AdminViewer. Every
 * write except the external add-user route requires @Admin, and the controller keeps no state
 * beyond the service reference.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.core.security.authorization.AdminViewer;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.core.security.organization.model.Organization;
import com.veldevel.ocp.core.security.organization.model.Resource;
import com.veldevel.ocp.core.security.organization.param.OrganizationParam;
import com.veldevel.ocp.core.security.organization.param.ResourceParam;
import com.veldevel.ocp.core.security.organization.param.ShareResourceParam;
import com.veldevel.ocp.core.security.organization.param.UserParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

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

@RestController
@Validated
@RequestMapping("/api/v2")
@Tag(name = "Organization", description = "API for organization resource management")
@AuditResource(eventType = EventType.ORGANIZATION_MANAGEMENT, resourceType = ResourceType.ORGANIZATION)
public class OrganizationController {

    /**
     * Sole collaborator; every handler delegates to it, so behaviour on unknown ids, duplicates or
     * empty lists is decided there, not here.
     */
    @Autowired
    private OrganizationService organizationService;

    @GetMapping(value = "/organization")
    @ApiOperation(summary = "获取所有组织信息", operationId = "listOrganizations",
            description = "获取所有组织信息")
    @AdminViewer
    public IterableResponse<Organization> listOrganizations() {
        // No filtering or paging happens here; whatever the service returns is wrapped as an
        // iterable response.
        return ResponseBuilder.iterable(organizationService.listOrganizations());
    }

    /**
     * The digit-only pattern on id keeps numeric routes apart from the /external/ routes, since
     * the literal segment "external" can never match it. The #id in the permit expression names
     * the Long parameter below, so the READ check is scoped to the organization being requested.
     */
    @GetMapping(value = "/organization/{id:[\\d]+}/resource/{resourceType}")
    @ApiOperation(summary = "根据资源类型获取组织中的资源列表", operationId = "listResourcesWithType",
            description = "根据资源类型获取组织中的资源列表")
    @PreAuthorize("hasPermit('ORGANIZATION:READ', #id)")
    public IterableResponse<Resource> listResourcesWithType(
            @Parameter(description = "organizationId", required = true) @PathVariable("id") Long id,
            @Parameter(description = "resourceType", required = true) @PathVariable("resourceType")
                    String resourceType) {
        // resourceType reaches the service as the raw path string with no check here; an
        // unrecognised type is handled, or rejected, by the service.
        return ResponseBuilder.iterable(organizationService.listResourcesByType(id, resourceType));
    }

    @GetMapping(value = "/organization/external/{id}/resource/{resourceType}")
    @ApiOperation(summary = "根据资源类型获取组织中的资源列表", operationId = "listResourcesWithTypeByExternalId",
            description = "根据资源类型获取外部组织中的资源列表")
    @AdminViewer
    public IterableResponse<Resource> listResourcesWithTypeByExternalId(
            @Parameter(description = "external organizationId", required = true) @PathVariable("id") String id,
            @Parameter(description = "resourceType", required = true) @PathVariable("resourceType")
                    String resourceType) {
        // Binding id as String selects the external-id overload of listResourcesByType. A
        // numeric-looking external id such as "42" still goes through this route because the path
        // literal "external" picked this handler.
        return ResponseBuilder.iterable(organizationService.listResourcesByType(id, resourceType));
    }

    @GetMapping(value = "/organization/{id:[\\d]+}/resource")
    @ApiOperation(summary = "获取组织中的资源列表", operationId = "listResources",
            description = "获取组织中的资源列表")
    @PreAuthorize("hasPermit('ORGANIZATION:READ', #id)")
    public IterableResponse<Resource> listResources(
            @Parameter(description = "organizationId", required = true) @PathVariable("id") Long id) {
        // Same READ permit as the typed listing, but with no type filter, so all resource types of
        // the organization come back.
        return ResponseBuilder.iterable(organizationService.listResources(id));
    }

    @GetMapping(value = "/organization/{id:[\\d]+}/user")
    @ApiOperation(summary = "获取组织中的用户ID列表", operationId = "listUsers",
            description = "获取组织中的用户ID列表")
    @PreAuthorize("hasPermit('ORGANIZATION:READ', #id)")
    public IterableResponse<Long> listUsers(
            @Parameter(description = "organizationId", required = true) @PathVariable("id") Long id) {
        // The response carries user ids only (Long), not user objects.
        return ResponseBuilder.iterable(organizationService.listUsers(id));
    }

    @GetMapping(value = "/organization/external/{id}/user")
    @ApiOperation(summary = "获取组织中的用户ID列表", operationId = "listUsersByExternalId",
            description = "获取指定外部组织ID的组织中的用户ID列表")
    @AdminViewer
    public IterableResponse<Long> listUsersByExternalId(
            @Parameter(description = "external organizationId", required = true) @PathVariable("id") String id) {
        // String id picks the external-id overload of listUsers, so the value is treated as an
        // external key, never parsed as a numeric id.
        return ResponseBuilder.iterable(organizationService.listUsers(id));
    }

    @GetMapping(value = "/organization/external/{id}/resource")
    @ApiOperation(summary = "获取外部组织中的资源列表", operationId = "listResourcesByExternalId",
            description = "获取外部组织中的资源列表")
    @AdminViewer
    public IterableResponse<Resource> listResourcesByExternalId(
            @Parameter(description = "external organizationId", required = true) @PathVariable("id") String id) {
        return ResponseBuilder.iterable(organizationService.listResources(id));
    }

    @PostMapping(value = "/organization")
    @ApiOperation(summary = "批量创建组织", operationId = "createOrganizations",
            description = "根据提供的组织名称或者组织外部ID批量创建组织")
    @Admin
    public IterableResponse<Organization> createOrganizations(
            @Parameter(description = "创建组织传参", required = true)
            @RequestBody List<@Valid OrganizationParam> organizations) {
        // The whole list goes to the service in one call. Each element was validated first, so one
        // invalid element rejects the request before anything is created.
        return ResponseBuilder.iterable(organizationService.createOrganizations(organizations));
    }

    @PostMapping(value = "/organization/{id:[\\d]+}/resource")
    @ApiOperation(summary = "批量添加组织资源", operationId = "addResources",
            description = "向指定的组织中批量添加资源")
    @Admin
    public NoDataResponse addResources(
            @Parameter(description = "organizationId", required = true) @PathVariable("id") Long organizationId,
            @Parameter(description = "资源参数", required = true)
            @Valid @RequestBody List<ResourceParam> resources) {
        // @Valid on the list cascades to each ResourceParam. The service call returns nothing, so
        // the client only learns success from the empty response, and any exception from the
        // service propagates.
        organizationService.addResources(null, organizationId, resources);
        return ResponseBuilder.noData();
    }

    @DeleteMapping(value = "/organization/{id:[\\d]+}/resource/{resourceType}/{resourceId:[\\d]+}")
    @ApiOperation(summary = "从组织中移除指定类型的资源", operationId = "removeResources",
            description = "从组织中移除指定类型资源")
    @Admin
    public NoDataResponse removeResources(
            @Parameter(description = "organizationId", required = true) @PathVariable("id") Long organizationId,
            @Parameter(description = "resourceType", required = true) @PathVariable("resourceType")
                    String resourceType,
            @Parameter(description = "resourceIds", required = true) @NotEmpty @PathVariable("resourceId")
                    List<Long> resourceIds) {
        // The resourceId pattern admits digits only, so Spring's String-to-List conversion yields
        // a single id here. @NotEmpty, enforced through @Validated, rejects an empty list before
        // the service is called.
        organizationService.removeResources(organizationId, resourceType, resourceIds);
        return ResponseBuilder.noData();
    }

    @PostMapping(value = "/organization/external/{id}/resource")
    @ApiOperation(summary = "批量添加组织资源", operationId = "addResourcesByExternalId",
            description = "向指定的外部组织中批量添加资源")
    @Admin
    public NoDataResponse addResourcesByExternalId(
            @Parameter(description = "organizationId", required = true) @PathVariable("id") String organizationId,
            @Parameter(description = "resourceIds", required = true) @Valid @RequestBody
                    List<ResourceParam> resources) {
        // Uses the two-argument, String-keyed addResources overload, unlike the three-argument
        // call made by the numeric route.
        organizationService.addResources(organizationId, resources);
        return ResponseBuilder.noData();
    }

    @DeleteMapping(value = "/organization/external/{id}/resource/{resourceType}/{resourceId:[\\d]+}")
    @ApiOperation(summary = "从组织中移除指定类型的指定资源", operationId = "removeResourcesByExternalId",
            description = "从指定的外部组织中移除指定类型的指定资源")
    @Admin
    public NoDataResponse removeResourcesByExternalId(
            @Parameter(description = "external organizationId", required = true)
            @PathVariable("id") String organizationId,
            @Parameter(description = "resourceType", required = true) @PathVariable("resourceType")
                    String resourceType,
            @Parameter(description = "resourceIds", required = true) @NotEmpty @PathVariable("resourceId")
                    List<Long> resourceIds) {
        // String organizationId selects the external-id overload. The resourceId path segment
        // follows the same digit-only rule as the numeric route.
        organizationService.removeResources(organizationId, resourceType, resourceIds);
        return ResponseBuilder.noData();
    }

    @DeleteMapping(value = "/organization/{id:[\\d]+}")
    @ApiOperation(summary = "删除组织", operationId = "deleteOrganization",
            description = "删除指定的组织")
    @Admin
    public NoDataResponse deleteOrganization(
            @Parameter(description = "organizationId", required = true) @PathVariable("id") Long organizationId) {
        // Deletion is fully delegated. What happens to the organization's users and resources is
        // decided by the service.
        organizationService.deleteOrganization(organizationId);
        return ResponseBuilder.noData();
    }

    @DeleteMapping(value = "/organization/external/{id}")
    @ApiOperation(summary = "删除组织", operationId = "deleteOrganizationByExternalId",
            description = "通过外部组织ID删除组织")
    @Admin
    public NoDataResponse deleteOrganizationByExternalId(
            @Parameter(description = "external organizationId", required = true)
            @PathVariable("id") String organizationId) {
        // External-id overload of deleteOrganization, chosen by the String type of organizationId.
        organizationService.deleteOrganization(organizationId);
        return ResponseBuilder.noData();
    }

    @PostMapping(value = "/organization/{id:[\\d]+}/user")
    @ApiOperation(summary = "添加用户", operationId = "addUser",
            description = "向指定的组织中添加用户")
    @Admin
    public NoDataResponse addUser(
            @Parameter(description = "organizationId", required = true) @PathVariable("id") Long id,
            @Parameter(description = "用户参数", required = true)
            @Valid @RequestBody UserParam user) {
        // Only userId from the validated body reaches the service; the organization comes from the
        // path.
        organizationService.addUser(id, user.getUserId());
        return ResponseBuilder.noData();
    }

    /**
     * Unlike its numeric twin, this route is guarded by an ORGANIZATION:UPDATE permit check with
     * no organization argument, so the check is not tied to the id in the path.
     */
    @PostMapping(value = "/organization/external/{id}/user")
    @ApiOperation(summary = "添加用户", operationId = "addUsersByExternalId",
            description = "向指定的外部组织中添加用户")
    @PreAuthorize("hasPermit('ORGANIZATION:UPDATE')")
    public NoDataResponse addUserByExternalId(
            @Parameter(description = "external organizationId", required = true) @PathVariable("id") String id,
            @Parameter(description = "用户参数", required = true) @Valid @RequestBody UserParam user) {
        organizationService.addUser(id, user.getUserId());
        return ResponseBuilder.noData();
    }

    @DeleteMapping(value = "/organization/{id:[\\d]+}/user/{userId:[\\d]+}")
    @ApiOperation(summary = "从组织中移除用户", operationId = "deleteUser",
            description = "从组织中移除用户")
    @Admin
    public NoDataResponse removeUser(
            @Parameter(description = "organizationId", required = true) @PathVariable("id") Long organizationId,
            @Parameter(description = "userId", required = true) @PathVariable("userId") Long userId) {
        // Both ids are digit-only path segments, so non-numeric values do not match this route at
        // all.
        organizationService.removeUser(organizationId, userId);
        return ResponseBuilder.noData();
    }

    @DeleteMapping(value = "/organization/external/{id}/user/{userId:[\\d]+}")
    @ApiOperation(summary = "从组织中移除用户", operationId = "deleteUserByExternalId",
            description = "从指定的外部组织中移除用户")
    @Admin
    public NoDataResponse deleteUserByExternalId(
            @Parameter(description = "external organizationId", required = true)
            @PathVariable("id") String organizationId,
            @Parameter(description = "userId", required = true) @PathVariable("userId") Long userId) {
        // String organizationId picks the external-id removeUser overload, while userId stays
        // numeric.
        organizationService.removeUser(organizationId, userId);
        return ResponseBuilder.noData();
    }

    @PatchMapping(value = "/organization/{id:[\\d]+}")
    @ApiOperation(summary = "修改组织信息", operationId = "updateOrganization",
            description = "修改组织信息")
    @Admin
    public SuccessResponse<Organization> updateOrganization(
            @Parameter(description = "organizationId", required = true) @PathVariable("id") Long id,
            @Parameter(description = "更新组织参数", required = true)
            @Valid @RequestBody OrganizationParam param) {
        // PATCH reuses OrganizationParam, the same type used for creation, validated with @Valid.
        // The updated organization returned by the service is sent back as a single response.
        return ResponseBuilder.single(organizationService.updateOrganization(id, param));
    }

    @PatchMapping(value = "/organization/external/{id}")
    @ApiOperation(summary = "修改组织信息", operationId = "updateOrganizationByExternalId",
            description = "修改外部组织信息")
    @Admin
    public SuccessResponse<Organization> updateOrganizationByExternalId(
            @Parameter(description = "external organizationId", required = true)
            @PathVariable("id") String id,
            @Parameter(description = "更新组织参数", required = true)
            @Valid @RequestBody OrganizationParam param) {
        // Same update, resolved through the external-id overload of updateOrganization.
        return ResponseBuilder.single(organizationService.updateOrganization(id, param));
    }

    /**
     * This id has no digit pattern, so a non-numeric value matches the route and then fails
     * conversion to Long instead of falling through to another handler.
     */
    @PostMapping(value = "/organization/{id}/shareResources")
    @ApiOperation(summary = "分享组织资源", operationId = "shareResources", description = "分享组织资源")
    @Admin
    public NoDataResponse shareResources(@Parameter(description = "原组织ID", required = true)
            @PathVariable(value = "id") Long id, @Parameter(description = "分享参数", required = true)
            @Valid @RequestBody ShareResourceParam param) {
        // The source organization comes from the path; everything else about the share is carried
        // in ShareResourceParam and interpreted by the service.
        organizationService.shareResources(id, param);
        return ResponseBuilder.noData();
    }

}
