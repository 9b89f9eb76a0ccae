/*
 * Lets a caller batch-attach monitored services to hosts and batch-detach them again through
 * AgentMonitorTargetService. Each handler unpacks its JSON request body into separate service
 * arguments and returns an empty success response, so any failure surfaces only as an exception
 * from the service. Audit entries for both calls are recorded as host resources under host
 * management. Both endpoints are gated on hasPermit('HOST:READ').
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.compute.host.param.AddMonitorTargetRequest;
import com.veldevel.ocp.compute.host.param.RemoveMonitorTargetRequest;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.monitor.AgentMonitorTargetService;

import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/v2")
@Tag(name = "Agent monitor target", description = "agent 监控对象")
@AuditResource(resourceType = ResourceType.COMPUTE_HOST, eventType = EventType.COMPUTE_HOST_MANAGEMENT)
public class AgentMonitorTargetController {

    @Autowired
    private AgentMonitorTargetService monitorTargetService;

    @ApiOperation(summary = "给主机增加监控对象", description = "访问权限：'HOST:*:READ'")
    @PostMapping("/compute/monitorTargets/batchCreate")
    @PreAuthorize("hasPermit('HOST:READ')")
    public NoDataResponse addMonitorTarget(@RequestBody AddMonitorTargetRequest req) {
        // Arguments are passed positionally, so their order must track the service signature; the
        // host monitor infos carry the per-host detail, while type, name, version and package
        // apply to the whole batch.
        monitorTargetService.addMonitorTarget(
                req.getServiceType(),
                req.getServiceName(),
                req.getVersion(),
                req.getSoftwarePackageId(),
                req.getHostMonitorInfos());
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "从主机删除监控对象", description = "访问权限：'HOST:*:READ'")
    @PostMapping("/compute/monitorTargets/batchDelete")
    @PreAuthorize("hasPermit('HOST:READ')")
    public NoDataResponse removeMonitorTarget(@RequestBody RemoveMonitorTargetRequest req) {
        // Removal is keyed only by host ids plus service type and name; version and package are
        // not needed to find the targets to drop.
        monitorTargetService.removeMonitorTarget(
                req.getHostIds(),
                req.getServiceType(),
                req.getServiceName());
        return ResponseBuilder.noData();
    }
}
