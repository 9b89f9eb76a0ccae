/*
 * REST endpoints under /api/v2/compute/hosts/{hostId}/agent/processes read, list, restart and stop
 * the agent processes of one host, each delegating to HostAgentProcessService and wrapping the
 * result with ResponseBuilder. Every endpoint is guarded by @PreAuthorize calling hasPermit with a
 * permission and the host id. Reads need HOST:READ and restart or stop need HOST:UPDATE, so the
 * check is always scoped to the host in the path.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.compute.agent.HostAgentProcessService;
import com.veldevel.ocp.compute.agent.model.HostAgentProcess;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2")
@Tag(name = "HostAgentProcess", description = "OCP agent进程模块")
@AuditResource(eventType = EventType.COMPUTE_HOST_MANAGEMENT, resourceType = ResourceType.COMPUTE_HOST)
@Slf4j
public class HostAgentProcessController {

    /**
     * The single service behind every endpoint, injected by Spring.
     */
    @Autowired
    private HostAgentProcessService hostAgentProcessService;

    @ApiOperation(summary = "获取指定主机上OCP agent进程信息",
            description = "访问权限：'HOST:READ'")
    @GetMapping("/compute/hosts/{hostId:[\\d]+}/agent/processes/{agentProcessId:[\\d]+}")
    @PreAuthorize("hasPermit('HOST:READ', #hostId)")
    public SuccessResponse<HostAgentProcess> getHostAgentProcess(
            @Parameter(description = "主机ID", required = true) @PathVariable("hostId") Long hostId,
            @Parameter(description = "agent进程ID", required = true) @PathVariable("agentProcessId") Long agentProcessId) {
        // Both ids go to the service, so the lookup is keyed by the host and the process together
        // rather than by the process id alone.
        return ResponseBuilder.single(hostAgentProcessService
                .getHostAgentProcessByHostIdAndAgentProcessId(hostId, agentProcessId));
    }

    @Published(since = "3.1.2")
    @PagingApiOperation(summary = "获取指定主机上所有OCP agent进程信息",
            description = "访问权限：'HOST:READ'")
    @GetMapping("/compute/hosts/{hostId:[\\d]+}/agent/processes")
    @PreAuthorize("hasPermit('HOST:READ', #hostId)")
    public PaginatedResponse<HostAgentProcess> listHostAgentProcesses(
            @Parameter(description = "主机ID", required = true) @PathVariable("hostId") Long hostId,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE,
                    sort = "id", direction = Sort.Direction.DESC) Pageable pageable) {
        // The service result is wrapped as a paginated response, keeping the page metadata
        // alongside the process list.
        return ResponseBuilder.paginated(hostAgentProcessService.findAllByHostId(hostId, pageable));
    }

    /**
     * Changing a process needs HOST:UPDATE rather than HOST:READ, checked against the host id from
     * the path.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "重启agent进程",
            description = "访问权限：'HOST:UPDATE'")
    @PostMapping("/compute/hosts/{hostId:[\\d]+}/agent/processes/{agentProcessId:[\\d]+}/restart")
    @PreAuthorize("hasPermit('HOST:UPDATE', #hostId)")
    public SuccessResponse<HostAgentProcess> restartHostAgentProcess(
            @Parameter(description = "主机ID", required = true) @PathVariable("hostId") Long hostId,
            @Parameter(description = "agent进程ID", required = true) @PathVariable("agentProcessId") Long agentProcessId) {
        // The response carries the HostAgentProcess that the service returns after the restart
        // call.
        return ResponseBuilder.single(hostAgentProcessService.restartAgentProcess(hostId, agentProcessId));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "停止agent进程",
            description = "访问权限：'HOST:UPDATE'")
    @PostMapping("/compute/hosts/{hostId:[\\d]+}/agent/processes/{agentProcessId:[\\d]+}/stop")
    @PreAuthorize("hasPermit('HOST:UPDATE', #hostId)")
    public SuccessResponse<HostAgentProcess> stopHostAgentProcess(
            @Parameter(description = "主机ID", required = true) @PathVariable("hostId") Long hostId,
            @Parameter(description = "agent进程ID", required = true) @PathVariable("agentProcessId") Long agentProcessId) {
        // Works like restart: the service receives both ids and returns the process, which is
        // wrapped as the single result.
        return ResponseBuilder.single(hostAgentProcessService.stopAgentProcess(hostId, agentProcessId));
    }
}
