/*
 * REST endpoints under /api/v2/integration/es list, create, update, delete and validate ES
 * integration configurations, handing each request to EsIntegrationService and wrapping its result
 * with ResponseBuilder. Endpoints that take a request body first pass its password through
 * SensitiveDataUtils.decryptAndSetIfNeeded, so the service reads the password only after that
 * step. Listing is marked @PermitAll, and every other endpoint needs @Admin.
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
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.integration.EsIntegrationService;
import com.veldevel.ocp.service.integration.model.EsIntegrationConfig;
import com.veldevel.ocp.service.integration.param.EsIntegrationParam;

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

@Slf4j
@Validated
@RestController
@RequestMapping("/api/v2")
@Tag(name = "ES Integration", description = "ES集成管理")
@AuditResource(eventType = EventType.INTEGRATION_ES_MANAGEMENT, resourceType = ResourceType.INTEGRATION)
public class EsIntegrationController {

    /**
     * The only collaborator, injected by Spring, to which every endpoint delegates the real work.
     */
    @Autowired
    private EsIntegrationService esIntegrationService;

    /**
     * With no page or size parameters, the default page size of Integer.MAX_VALUE returns every
     * matching config in one page, sorted by id descending; keyword is null when the query
     * parameter is absent.
     */
    @ApiOperation(summary = "获取所有ES集成配置", description = "获取系统中所有的ES集成配置列表")
    @GetMapping("/integration/es")
    @PermitAll
    public PaginatedResponse<EsIntegrationConfig> listEsIntegrations(
            @RequestParam(value = "keyword", required = false) String keyword,
            @Parameter(hidden = true)
            @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Sort.Direction.DESC)
            Pageable pageable) {
        return ResponseBuilder.paginated(
                esIntegrationService.listEsIntegrations(keyword, pageable));
    }

    @ApiOperation(summary = "创建ES集成配置", description = "创建新的ES集成配置")
    @PostMapping("/integration/es")
    @Admin
    public SuccessResponse<EsIntegrationConfig> createEsIntegration(
            @Valid @RequestBody EsIntegrationParam esIntegrationParam) {
        // The helper gets the current password and the setter so it can replace the value in
        // place; it must run before the service call below, which reads the updated param.
        SensitiveDataUtils.decryptAndSetIfNeeded(
                esIntegrationParam.getPassword(),
                esIntegrationParam::setPassword);
        return ResponseBuilder.single(
                esIntegrationService.createEsIntegration(esIntegrationParam));
    }

    @ApiOperation(summary = "更新ES集成配置", description = "更新现有的ES集成配置")
    @PutMapping("/integration/es/{id:[\\d]+}")
    @Admin
    public SuccessResponse<EsIntegrationConfig> updateEsIntegration(
            @Parameter(description = "ES集成配置ID", required = true) @PathVariable("id") Long id,
            @Valid @RequestBody EsIntegrationParam esIntegrationParam) {
        // Same password step as on create; the service reads the param only after it has run.
        SensitiveDataUtils.decryptAndSetIfNeeded(
                esIntegrationParam.getPassword(),
                esIntegrationParam::setPassword);
        return ResponseBuilder.single(
                esIntegrationService.updateEsIntegration(id, esIntegrationParam));
    }

    @ApiOperation(summary = "删除ES集成配置", description = "删除指定的ES集成配置")
    @DeleteMapping("/integration/es/{id:[\\d]+}")
    @Admin
    public SuccessResponse<Void> deleteEsIntegration(
            @Parameter(description = "ES集成配置ID", required = true) @PathVariable("id") Long id) {

        // The service does the delete; this method only wraps the outcome.
        esIntegrationService.deleteEsIntegration(id);

        // A successful delete returns a success body whose data is null.
        return ResponseBuilder.single(null);
    }

    /**
     * Checks a config that has not been saved, taken from the request body, and returns a
     * ValidationResult instead of storing anything.
     */
    @ApiOperation(summary = "验证ES集成配置", description = "验证ES集成配置的连接性和有效性")
    @PostMapping("/integration/es/validate")
    @Admin
    public SuccessResponse<ValidationResult> validateEsIntegration(
            @Valid @RequestBody EsIntegrationParam param) {
        // The password is processed before validation so the check uses the value the helper
        // leaves in place.
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getPassword(), param::setPassword);
        return ResponseBuilder.single(esIntegrationService.validateEsConfig(param));
    }

    @ApiOperation(summary = "验证已有ES集成配置", description = "验证已有ES集成配置的连接性和有效性")
    @PostMapping("/integration/es/validate/{id:[\\d]+}")
    @Admin
    public SuccessResponse<ValidationResult> validateEsIntegrationById(
            @Parameter(description = "ES集成配置ID", required = true) @PathVariable("id") Long id) {
        // No request body is read here, so there is no password step; the service validates using
        // only the stored config's id.
        return ResponseBuilder.single(esIntegrationService.validateEsById(id));
    }

}
