/*
 * Exposes HTTP endpoints under /api/v2/ob/clusters/{id} for reading and changing one cluster's
 * config parameters, their per-type switches and the agent's resource limits. Each handler checks
 * a per-cluster permission, forwards its arguments to ConfigParameterService and wraps the result
 * through ResponseBuilder. Reads require CLUSTER:READ and return data, while writes require
 * CLUSTER:UPDATE and return the TaskInstance the service hands back. Most calls pass
 * ServiceType.OBCLUSTER so the shared service knows which kind of target the id refers to; the
 * switch change and the agent resource change pass only the id. No state is kept between requests
 * beyond the injected service.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.constant.parameter.ParameterType;
import com.veldevel.ocp.core.constant.parameter.PipelineStatus;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeHistoryEntity;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.parameter.ConfigParameterService;
import com.veldevel.ocp.service.parameter.model.AgentResourceConfig;
import com.veldevel.ocp.service.parameter.model.ConfigParameterTypeParams;
import com.veldevel.ocp.service.parameter.model.UpdateConfigParameterParam;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Cluster config_properties Parameter", description = "OceanBase 集群 config_properties 参数管理")
@AuditResource(eventType = EventType.OB_CLUSTER_MANAGEMENT, resourceType = ResourceType.OB_CLUSTER)
public class ObClusterConfigPropertiesController {

    /**
     * Field-injected service that does all the work; the controller holds no other state, so every
     * method is a direct pass-through.
     */
    @Autowired
    private ConfigParameterService configParameterService;

    /**
     * The {id:[\\d]+} pattern only matches digits, so a non-numeric id does not reach this handler
     * and never fails during Long conversion; the same pattern guards every route in this class.
     */
    @ApiOperation(summary = "获取OB集群的agent配置参数", description = "访问权限：'CLUSTER:READ', #id'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/configParameters")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<Map<ParameterType, ConfigParameterTypeParams>> listObClusterConfigParameters(
            @Parameter(description = "集群ID", required = true) @PathVariable(value = "id") Long id,
            @RequestParam(value = "changed", required = false) Boolean changed) {
        // changed is optional and reaches the service as null when omitted, so it is up to the
        // service to treat null as "no filter".
        return ResponseBuilder.single(
                configParameterService.listConfigParameters(ServiceType.OBCLUSTER, id, changed));
    }

    /**
     * Every filter except the path id is optional; omitted ones reach the service as null.
     */
    @ApiOperation(summary = "获取OB集群的agent配置参数修改历史", description = "访问权限：'CLUSTER:READ', #id")
    @GetMapping("/ob/clusters/{id:[\\d]+}/configParametersChanges")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public PaginatedResponse<HostAgentConfigPropertiesChangeHistoryEntity> listObClusterConfigParametersHistory(
            @Parameter(description = "集群ID", required = true) @PathVariable(value = "id") Long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "operator", required = false) String operator,
            @Parameter(description = "参数类型列表") @RequestParam(value = "parameterTypes", required = false) List<ParameterType> parameterTypes,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Sort.Direction.DESC) Pageable pageable) {
        // With no paging parameters the default Pageable asks for one page of up to
        // Integer.MAX_VALUE rows, sorted by id descending, so the newest changes come first. For
        // example, a request without page or size returns the whole matching history in a single
        // page.
        return ResponseBuilder
                .paginated(configParameterService.listConfigParametersHistory(ServiceType.OBCLUSTER, id, startTime, endTime,
                        name, operator, parameterTypes, pageable));
    }

    /**
     * Reports whether a given parameter type is on or off for the cluster, as a PipelineStatus.
     */
    @ApiOperation(summary = "获取OB集群的配置参数种类的开关状态", description = "访问权限：'CLUSTER:READ', #id")
    @GetMapping("/ob/clusters/{id:[\\d]+}/configParameters/switch")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<PipelineStatus> getCollectionSwitchStatus(
            @Parameter(description = "集群ID", required = true) @PathVariable(value = "id") Long id,
            @RequestParam(value = "parameterType", required = true) ParameterType parameterType) {
        // parameterType is required, so a request without it is rejected by Spring's parameter
        // binding before this line runs.
        return ResponseBuilder.single(configParameterService
                .getCollectionSwitchStatus(ServiceType.OBCLUSTER, id, parameterType));
    }

    /**
     * Same path as the GET above; the HTTP method alone tells reading the switch apart from
     * changing it.
     */
    @ApiOperation(summary = "修改OB集群的配置参数种类的开关", description = "访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping("/ob/clusters/{id:[\\d]+}/configParameters/switch")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> modifyObClusterConfigParametersSwitch(
            @Parameter(description = "集群ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "参数种类") @RequestParam(value = "parameterType", required = true) ParameterType parameterType,
            @Parameter(description = "是否开启") @RequestParam(value = "enable", required = true) Boolean enable) {
        // Unlike the neighbouring calls, no ServiceType is passed here; the service receives only
        // the cluster id, the parameter type and the enable flag.
        return ResponseBuilder.single(configParameterService.modifyParameterTypeSwitch(id, parameterType, enable));
    }


    /**
     * Takes a JSON array of parameter changes in the body; the whole list goes to the service in
     * one call, so one task is returned for the batch.
     */
    @ApiOperation(summary = "修改OB集群的agent配置参数", description = "访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping("/ob/clusters/{id:[\\d]+}/configParameters")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> updateObClusterConfigParameters(
            @Parameter(description = "集群ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "参数配置", required = true) @Valid @RequestBody List<UpdateConfigParameterParam> params) {
        // The returned TaskInstance describes the work started for the change, so the caller polls
        // that task rather than getting the new values here.
        return ResponseBuilder.single(configParameterService.updateConfigParameters(ServiceType.OBCLUSTER, id, params));
    }

    /**
     * DELETE on the same path as list and update means reset; it takes no body and applies to all
     * of the cluster's config parameters.
     */
    @ApiOperation(summary = "重置OB集群的的agent配置参数", description = "访问权限：'CLUSTER:UPDATE', #id")
    @DeleteMapping("/ob/clusters/{id:[\\d]+}/configParameters")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> resetObClusterConfigParameters(
            @Parameter(description = "集群ID", required = true) @PathVariable(value = "id") Long id) {
        // Only the service type and id are passed, so what the defaults are and which parameters
        // are affected is decided entirely by the service.
        return ResponseBuilder.single(configParameterService.resetConfigParameters(ServiceType.OBCLUSTER, id));
    }

    @ApiOperation(summary = "获取OB集群的agent资源配置参数", description = "访问权限：'CLUSTER:READ', #id'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/agentReourceConfig")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<List<AgentResourceConfig>> listObClusterAgentResourceConfig(
            @Parameter(description = "集群ID", required = true) @PathVariable(value = "id") Long id) {
        // Returns one AgentResourceConfig entry per item the service reports; the list may be
        // empty.
        return ResponseBuilder.single(
                configParameterService.listObAgentResourceConfigs(ServiceType.OBCLUSTER, id));
    }

    /**
     * All three query parameters are required; a missing one fails binding before the service is
     * called.
     */
    @ApiOperation(summary = "修改OB集群的agent资源配置参数", description = "访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping("/ob/clusters/{id:[\\d]+}/agentReourceConfig")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> updateObClusterAgentResourceConfig(
            @Parameter(description = "集群ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "进程名") @RequestParam(value = "process", required = true) String process,
            @Parameter(description = "CPU规格") @RequestParam(value = "cpuSpec", required = true) Double cpuSpec,
            @Parameter(description = "内存规格") @RequestParam(value = "memSpec", required = true) Double memSpec) {
        // cpuSpec and memSpec are passed through as given, with no range check here, so any limits
        // on them must be enforced by the service.
        return ResponseBuilder
                .single(configParameterService.ModifyClusterAgentResource(id, process, cpuSpec, memSpec));

    }

}
