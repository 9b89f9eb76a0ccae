/*
 * Exposes REST endpoints under /api/v2/integration/sls for listing, creating, updating, deleting
 * and validating SLS integration configurations, and hands every call to SlsIntegrationService.
 * Each result is wrapped by ResponseBuilder as a paginated, single or empty response. Listing
 * carries @PermitAll, while every mutating or validating endpoint carries @Admin. Create, update
 * and validate-new each pass the request's access secret and its setter to
 * SensitiveDataUtils.decryptAndSetIfNeeded before calling the service, so the service gets
 * whatever value that helper leaves in the parameter.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.integration.SlsIntegrationService;
import com.veldevel.ocp.service.integration.model.SlsIntegrationConfig;
import com.veldevel.ocp.service.integration.param.SlsIntegrationParam;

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

@Validated
@RestController
@RequestMapping("/api/v2")
@Slf4j
@Tag(name = "SLS Integration", description = "SLS集成管理")
@AuditResource(eventType = EventType.INTEGRATION_SLS_MANAGEMENT, resourceType = ResourceType.INTEGRATION)
public class SlsIntegrationController {

    /**
     * The single collaborator; all business logic and persistence sit behind this field-injected
     * service.
     */
    @Autowired
    private SlsIntegrationService slsIntegrationService;

    /**
     * With no paging parameters the default page size of Integer.MAX_VALUE returns every matching
     * config in one page, newest id first. A missing keyword is passed to the service as null.
     */
    @ApiOperation(summary = "获取所有SLS集成配置", description = "获取系统中所有的SLS集成配置列表")
    @GetMapping("/integration/sls")
    @PermitAll
    public PaginatedResponse<SlsIntegrationConfig> listSlsIntegrations(
        @RequestParam(value = "keyword", required = false) String keyword,
        @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE,
            sort = "id", direction = Sort.Direction.DESC) Pageable pageable) {
        return ResponseBuilder.paginated(slsIntegrationService.listSlsIntegrations(keyword, pageable));
    }

    @ApiOperation(summary = "创建SLS集成配置", description = "创建新的SLS集成配置")
    @PostMapping("/integration/sls")
    @Admin
    public SuccessResponse<SlsIntegrationConfig> createSlsIntegration(@Valid @RequestBody SlsIntegrationParam slsIntegrationParam) {
        // The secret is converted before the service call so creation works with the processed
        // value. @Valid has already run on the body by this point, so constraint checks saw the
        // secret as sent.
        SensitiveDataUtils.decryptAndSetIfNeeded(slsIntegrationParam.getAccessSecret(),
            slsIntegrationParam::setAccessSecret);
        return ResponseBuilder.single(slsIntegrationService.createSlsIntegration(slsIntegrationParam));
    }

    /**
     * The {id:[\d]+} pattern means a path such as /integration/sls/abc does not match this route
     * at all, so non-numeric ids never reach the Long conversion.
     */
    @ApiOperation(summary = "更新SLS集成配置", description = "更新现有的SLS集成配置")
    @PutMapping("/integration/sls/{id:[\\d]+}")
    @Admin
    public SuccessResponse<SlsIntegrationConfig> updateSlsIntegration(
        @Parameter(description = "SLS集成配置ID", required = true) @PathVariable("id") Long id,
        @Valid @RequestBody SlsIntegrationParam slsIntegrationParam) {
        // Same secret handling as create, so an update stores a secret processed the same way.
        SensitiveDataUtils.decryptAndSetIfNeeded(slsIntegrationParam.getAccessSecret(),
            slsIntegrationParam::setAccessSecret);
        return ResponseBuilder.single(slsIntegrationService.updateSlsIntegration(id, slsIntegrationParam));
    }

    @ApiOperation(summary = "删除SLS集成配置", description = "删除指定的SLS集成配置")
    @DeleteMapping("/integration/sls/{id:[\\d]+}")
    @Admin
    public NoDataResponse deleteSlsIntegration(
        @Parameter(description = "SLS集成配置ID", required = true) @PathVariable("id") Long id) {
        // Any failure raised by the service propagates; the empty success response is built only
        // after deletion returns.
        slsIntegrationService.deleteSlsIntegration(id);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "验证新建SLS集成配置", description = "验证新建SLS集成配置的连接性和有效性")
    @PostMapping("/integration/sls/validate")
    @Admin
    public SuccessResponse<ValidationResult> validateSlsIntegration(@Valid @RequestBody SlsIntegrationParam param) {
        // The secret is prepared exactly as in create, so a validation result reflects the value a
        // following create call with the same body would use.
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getAccessSecret(), param::setAccessSecret);
        return ResponseBuilder.single(slsIntegrationService.validateSlsConfig(param));
    }

    @ApiOperation(summary = "验证已有SLS集成配置", description = "验证已有SLS集成配置的连接性和有效性")
    @PostMapping("/integration/sls/validate/{id:[\\d]+}")
    @Admin
    public SuccessResponse<ValidationResult> validateSlsIntegrationById(
        @Parameter(description = "SLS集成配置ID", required = true) @PathVariable("id") Long id) {
        // No body is taken here, so no secret handling is needed; the service validates whatever
        // is on record for this id.
        return ResponseBuilder.single(slsIntegrationService.validateSlsById(id));
    }
}
