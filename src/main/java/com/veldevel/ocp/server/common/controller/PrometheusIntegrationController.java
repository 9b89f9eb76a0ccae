/*
 * Manages Prometheus integration configs over REST: list and search, create, update, delete,
 * connectivity checks for unsaved or stored configs, a name check, a status change and a
 * credential change. Every handler delegates once to PrometheusIntegrationService, and request
 * bodies share the PrometheusIntegrationParam type, checked with @Valid before delegation.
 * Handlers that ignore the service result reply with a fixed {"success": true}, reached only when
 * that call returns normally. The listing is the one endpoint marked @PermitAll; all others carry
 * @Admin.
 */
package com.veldevel.ocp.server.common.controller;

import com.google.common.collect.ImmutableMap;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.integration.PrometheusIntegrationService;
import com.veldevel.ocp.service.integration.model.PrometheusIntegrationConfig;
import com.veldevel.ocp.service.integration.param.PrometheusIntegrationParam;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.Map;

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
@Tag(name = "Prometheus Integration", description = "Prometheus 集成管理")
@AuditResource(eventType = EventType.INTEGRATION_PROMETHEUS_MANAGEMENT, resourceType = ResourceType.INTEGRATION)
public class PrometheusIntegrationController {

    @Autowired
    private PrometheusIntegrationService prometheusIntegrationService;

    /**
     * With no paging parameters, the default page size is Integer.MAX_VALUE sorted by id
     * descending, so a plain GET returns every matching config in one page, highest id first;
     * page, size and sort in the query override these defaults.
     */
    @ApiOperation(summary = "获取所有Prometheus集成配置", description = "获取系统中所有的Prometheus集成配置列表")
    @GetMapping("/integration/prometheus")
    @PermitAll
    public PaginatedResponse<PrometheusIntegrationConfig> listPrometheusIntegrations(
            @RequestParam(value = "keyword", required = false) String keyword,
            @Parameter(hidden = true)
            @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Sort.Direction.DESC) Pageable pageable) {
        // keyword is optional and arrives as null when omitted; how it filters is the service's
        // concern.
        return ResponseBuilder.paginated(prometheusIntegrationService.listPrometheusIntegrations(keyword, pageable));
    }

    @ApiOperation(summary = "创建Prometheus集成配置", description = "创建新的Prometheus集成配置")
    @PostMapping("/integration/prometheus")
    @Admin
    public SuccessResponse<PrometheusIntegrationConfig> createPrometheusIntegration(
            @Valid @RequestBody PrometheusIntegrationParam integrationParam) {
        // Returns the stored config as produced by the service.
        return ResponseBuilder.single(prometheusIntegrationService.createPrometheusIntegration(integrationParam));
    }

    /**
     * The id pattern limits matches to digit-only ids; the body uses the same type as creation, so
     * its constraints apply identically.
     */
    @ApiOperation(summary = "更新Prometheus集成配置", description = "更新现有的Prometheus集成配置")
    @PutMapping("/integration/prometheus/{id:[\\d]+}")
    @Admin
    public SuccessResponse<PrometheusIntegrationConfig> updatePrometheusIntegration(
            @Parameter(description = "Prometheus集成配置ID", required = true) @PathVariable("id") Long id,
            @Valid @RequestBody PrometheusIntegrationParam integrationParam) {
        return ResponseBuilder.single(prometheusIntegrationService.updatePrometheusIntegration(id, integrationParam));
    }

    @ApiOperation(summary = "删除Prometheus集成配置", description = "删除指定的Prometheus集成配置")
    @DeleteMapping("/integration/prometheus/{id:[\\d]+}")
    @Admin
    public SuccessResponse<PrometheusIntegrationConfig> deletePrometheusIntegration(
            @Parameter(description = "Prometheus集成配置ID", required = true) @PathVariable("id") Long id) {
        // Responds with the config the service returns for the deleted id rather than an empty
        // body.
        return ResponseBuilder.single(prometheusIntegrationService.deletePrometheusIntegration(id));
    }

    @ApiOperation(summary = "验证新建Prometheus集成配置", description = "验证新建Prometheus集成配置的连接性和有效性")
    @PostMapping("/integration/prometheus/validate")
    @Admin
    public SuccessResponse<ValidationDetail> validatePrometheusConfig(
            @Valid @RequestBody PrometheusIntegrationParam integrationParam) {
        // Checks a config that has not been saved, taken straight from the request body;
        // validatePrometheusById below does the same for a stored one.
        return ResponseBuilder.single(prometheusIntegrationService.validatePrometheusConfig(integrationParam));
    }

    @ApiOperation(summary = "验证已有Prometheus集成配置", description = "验证已有Prometheus集成配置的连接性和有效性")
    @PostMapping("/integration/prometheus/validate/{id:[\\d]+}")
    @Admin
    public SuccessResponse<ValidationDetail> validatePrometheusById(
            @Parameter(description = "Prometheus集成配置ID", required = true) @PathVariable("id") Long id) {
        // Takes only the id, so the settings checked are those already stored under it.
        return ResponseBuilder.single(prometheusIntegrationService.validatePrometheusById(id));
    }

    @ApiOperation(summary = "数据源名称检测", description = "数据源名称检测")
    @PostMapping("/integration/prometheus/validateName")
    @Admin
    public SuccessResponse<Map<String, Object>> validateName(
            @Valid @RequestBody PrometheusIntegrationParam integrationParam) {
        // Any result is ignored and the success flag below is reached only when this call returns
        // normally, so this endpoint can report a rejected name only through an exception.
        prometheusIntegrationService.validateName(integrationParam);
        return ResponseBuilder.single(ImmutableMap.of("success", true));

    }


    @ApiOperation(summary = "变更Prometheus数据源状态", description = "变更Prometheus数据源状态")
    @PutMapping("/integration/prometheus/changeStatus/{id:[\\d]+}")
    @Admin
    public SuccessResponse<Map<String, Object>> changePrometheusIntegrationStatus(
            @Parameter(description = "Prometheus集成配置ID", required = true) @PathVariable("id") Long id,
            @Valid @RequestBody PrometheusIntegrationParam integrationParam) {
        // The full param body is passed along with the id; which of its fields the status change
        // reads is decided by the service.
        prometheusIntegrationService.changePrometheusIntegrationStatus(id, integrationParam);
        return ResponseBuilder.single(ImmutableMap.of("success", true));
    }

    @ApiOperation(summary = "变更Prometheus数据源秘钥", description = "变更Prometheus数据源秘钥")
    @PutMapping("/integration/prometheus/changeAuthPd/{id:[\\d]+}")
    @Admin
    public SuccessResponse<Map<String, Object>> updateAuthPd(
            @Parameter(description = "Prometheus集成配置ID", required = true) @PathVariable("id") Long id,
            @Valid @RequestBody PrometheusIntegrationParam integrationParam) {
        // Unlike the other updates, the credential change yields a TaskInstance, which is returned
        // next to the success flag, e.g. {"success": true, "taskInstance": {...}}.
        TaskInstance taskInstance = prometheusIntegrationService.updateAuthPd(id, integrationParam);
        return ResponseBuilder.single(ImmutableMap.of("success", true,
                "taskInstance", taskInstance));
    }
}
