/*
 * Serves REST endpoints under /api/v2/integration/objectStorage to list, create, update, delete
 * and validate object storage integration configs. Each handler delegates to the one injected
 * service and wraps the result with ResponseBuilder. Before calling the service, create, update
 * and validate pass the request's access key secret through
 * SensitiveDataUtils.decryptAndSetIfNeeded, so the service gets whatever value that call sets back
 * on the param. Listing is allowed for admin viewers or org admins, while create, update, delete
 * and validate all require @Admin.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.core.security.authorization.AdminViewerOrOrgAdmin;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.integration.ObjectStorageIntegrationService;
import com.veldevel.ocp.service.integration.model.ObjectStorageIntegrationConfig;
import com.veldevel.ocp.service.integration.param.ObjectStorageIntegrationParam;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * These class-level audit tags give every endpoint below the same event type and resource type, so
 * a new handler added here is recorded as an object storage integration event without further
 * annotation.
 */
@Slf4j
@Validated
@RestController
@RequestMapping(value = "/api/v2")
@Tag(name = "ObjectStorage Integration", description = "对象存储集成管理")
@AuditResource(eventType = EventType.INTEGRATION_OBJECT_STORAGE_MANAGEMENT,
        resourceType = ResourceType.INTEGRATION)
public class ObjectStorageIntegrationController {

    @Autowired
    private ObjectStorageIntegrationService objectStorageIntegrationService;

    @ApiOperation(summary = "获取所有对象存储集成配置", description = "获取系统中所有的对象存储集成配置列表")
    @GetMapping("/integration/objectStorage")
    @AdminViewerOrOrgAdmin
    public PaginatedResponse<ObjectStorageIntegrationConfig> listObjectStorageIntegrations(
            @RequestParam(value = "keyword", required = false) String keyword,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // The keyword is optional and passes through as null when omitted. Because the default
        // page size is Integer.MAX_VALUE, a request with no size parameter gets every match in one
        // page, sorted by id descending.
        return ResponseBuilder.paginated(objectStorageIntegrationService
                .listObjectStorageIntegrations(keyword, pageable));
    }

    @ApiOperation(summary = "创建对象存储集成配置", description = "创建新的对象存储集成配置")
    @PostMapping("/integration/objectStorage")
    @Admin
    public SuccessResponse<ObjectStorageIntegrationConfig> createObjectStorageIntegration(
            @Valid @RequestBody ObjectStorageIntegrationParam param) {
        // The getter and setter reference let the utility replace the secret in place on the
        // param. This has to run before the service call so the service sees the replaced value
        // instead of the raw request body field.
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getAccessKeySecret(), param::setAccessKeySecret);
        return ResponseBuilder.single(objectStorageIntegrationService.createObjectStorageIntegration(param));
    }

    /**
     * The id pattern only matches digits. For example, /objectStorage/12 routes here, but
     * /objectStorage/abc does not match this mapping.
     */
    @ApiOperation(summary = "更新对象存储集成配置", description = "更新现有的对象存储集成配置，仅允许修改 description")
    @PutMapping("/integration/objectStorage/{id:[\\d]+}")
    @Admin
    public SuccessResponse<ObjectStorageIntegrationConfig> updateObjectStorageIntegration(
            @Parameter(description = "对象存储集成配置ID", required = true) @PathVariable(value = "id") Long id,
            @Valid @RequestBody ObjectStorageIntegrationParam param) {
        // The target id comes from the path, not the body. The secret goes through the same
        // replacement as on create before the param reaches the service.
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getAccessKeySecret(), param::setAccessKeySecret);
        return ResponseBuilder.single(objectStorageIntegrationService.updateObjectStorageIntegration(id, param));
    }

    @ApiOperation(summary = "删除对象存储集成配置", description = "删除指定的对象存储集成配置")
    @DeleteMapping("/integration/objectStorage/{id:[\\d]+}")
    @Admin
    public SuccessResponse<Void> deleteObjectStorageIntegration(
            @Parameter(description = "对象存储集成配置ID", required = true) @PathVariable(value = "id") Long id) {
        objectStorageIntegrationService.deleteObjectStorageIntegration(id);
        // Deletion has no payload to return, so the success response wraps null.
        return ResponseBuilder.single(null);
    }

    @ApiOperation(summary = "验证对象存储集成配置", description = "验证对象存储集成配置的连接性和有效性；"
            + "param 中传入 id 时校验已有凭据，否则校验请求体中的明文凭据")
    @PostMapping("/integration/objectStorage/validate")
    @Admin
    public SuccessResponse<ValidationResult> validateObjectStorageIntegration(
            @Valid @RequestBody ObjectStorageIntegrationParam param) {
        // The secret is replaced here whether or not the param carries an id. Whether stored or
        // submitted credentials get checked is decided inside validateObjectStorageConfig.
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getAccessKeySecret(), param::setAccessKeySecret);
        return ResponseBuilder.single(objectStorageIntegrationService.validateObjectStorageConfig(param));
    }
}
