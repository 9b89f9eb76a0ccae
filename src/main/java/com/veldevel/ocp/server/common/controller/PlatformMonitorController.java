/*
 * Exposes platform self-monitoring over REST under /api/v2, with two read endpoints that return
 * whatever map the service builds and one write endpoint that flips the self-monitoring switch.
 * Each handler makes a single delegation to OcpSelfMonitorService and wraps the result with
 * ResponseBuilder.single, so the controller keeps no state of its own and needs no call order.
 */
package com.veldevel.ocp.server.common.controller;

import com.google.common.collect.ImmutableMap;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.core.security.authorization.AdminViewer;
import com.veldevel.ocp.monitor.OcpSelfMonitorService;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/v2")
@Tag(name = "Platform Monitoring Service", description = "OCP 平台监控服务")
@AuditResource(resourceType = ResourceType.PLATFORM_MONITOR, eventType = EventType.PLATFORM_MONITOR_MANAGEMENT)
public class PlatformMonitorController {

    /**
     * Field-injected by Spring; every handler reads it, and the class has no other state.
     */
    @Autowired
    private OcpSelfMonitorService ocpSelfMonitorService;

    @GetMapping(value = "/monitor/self/info", produces = MediaType.APPLICATION_JSON_VALUE)
    @AdminViewer
    public SuccessResponse<Map<String, Object>> selfMonitorInfo() {
        // Passes the service's map through unchanged; its keys are defined by the service, not
        // here.
        return ResponseBuilder.single(
                ocpSelfMonitorService.selfMonitorInfo());
    }

    @ApiOperation(summary = "平台自监控", description = "控制是否开启")
    @PutMapping(value = "/monitor/self/switch", produces = MediaType.APPLICATION_JSON_VALUE)
    @Admin
    public SuccessResponse<Map<String, Object>> switchSelfMonitor(
            @Parameter(name = "switchEnable", description = "是否开启") @RequestParam("switchEnable") Boolean switchEnable) {
        // switchEnable is required under Spring's default binding, so a request without it is
        // rejected before this call is reached.
        ocpSelfMonitorService.switchSelfMonitor(switchEnable);
        // Echoes the requested value rather than reading the state back, e.g. switchEnable=false
        // yields {"switchEnable": false}; Guava's ImmutableMap.of refuses null values.
        return ResponseBuilder.single(ImmutableMap.of("switchEnable", switchEnable));
    }

    @GetMapping(value = "/platform/monitor/info", produces = MediaType.APPLICATION_JSON_VALUE)
    @AdminViewer
    public SuccessResponse<Map<String, Object>> platformMonitorInfo() {
        // Same single-delegation shape as selfMonitorInfo, but backed by getPlatformMonitorInfo.
        return ResponseBuilder.single(
                ocpSelfMonitorService.getPlatformMonitorInfo());
    }


}
