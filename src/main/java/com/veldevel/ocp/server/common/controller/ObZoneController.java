/*
 * Exposes REST endpoints under /api/v2 for managing the zones of one cluster, which is addressed
 * by a numeric path id. Each handler only delegates and wraps the result with ResponseBuilder:
 * listing goes to ClusterService, and every change (add, batch add, delete, start, stop, restart,
 * IDC change) goes to ZoneOperationService. The change endpoints, apart from the IDC change,
 * return the TaskInstance the service hands back, while modifyZoneIdc returns no data. Access is
 * checked per cluster id by @PreAuthorize before a method body runs, with CLUSTER:READ for listing
 * and CLUSTER:UPDATE for everything else.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.ZoneOperationService;
import com.veldevel.ocp.obops.cluster.param.AddZoneParam;
import com.veldevel.ocp.obops.cluster.param.ModifyZoneIdcParam;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.common.OpsRestrict;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Zone", description = "OceanBase Zone管理")
@AuditResource(eventType = EventType.OB_CLUSTER_MANAGEMENT, resourceType = ResourceType.OB_CLUSTER)
@Slf4j
public class ObZoneController {

    /**
     * Used here only to list a cluster's zones.
     */
    @Autowired
    private ClusterService clusterService;
    /**
     * Performs every zone change exposed by this controller and returns the task that carries it
     * out, except for the IDC change.
     */
    @Autowired
    private ZoneOperationService zoneOperationService;

    /**
     * The {id:[\d]+} pattern matches digits only, so a path such as /ob/clusters/abc/zones never
     * reaches this handler; the single validated AddZoneParam is passed with the id to addZone.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "增加zone", description = "增加zone，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/zones",
            produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict(value = "id")
    public SuccessResponse<TaskInstance> addObZone(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "新增zone传参", required = true) @Valid @RequestBody AddZoneParam param) {
        return ResponseBuilder.single(zoneOperationService.addZone(id, param));
    }

    /**
     * Same path as the single add plus /batchAdd and the same UPDATE permission check, but the
     * body is a JSON array of AddZoneParam.
     */
    @ApiOperation(summary = "批量增加zone", description = "批量增加zone，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/zones/batchAdd",
            produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict(value = "id")
    public SuccessResponse<TaskInstance> batchAddObZone(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "新增zone传参", required = true) @Valid @RequestBody List<AddZoneParam> paramList) {
        // The List argument selects the list overload of addZone, and the whole batch comes back
        // as one TaskInstance rather than one per zone.
        return ResponseBuilder.single(zoneOperationService.addZone(id, paramList));
    }

    /**
     * Only the id segment is pattern-checked; zoneName is passed to deleteZone exactly as it
     * appears in the path.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "删除zone", description = "删除zone，访问权限：'CLUSTER:UPDATE', #id")
    @DeleteMapping(value = "/ob/clusters/{id:[\\d]+}/zones/{zoneName}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict(value = "id")
    public SuccessResponse<TaskInstance> deleteObZone(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "zone名", required = true) @PathVariable("zoneName") String zoneName) {
        return ResponseBuilder.single(zoneOperationService.deleteZone(id, zoneName));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "获取zone列表", description = "获取zone列表，访问权限：'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/zones", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<Zone> listObZones(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.iterable(clusterService.listZone(id));
    }

    /**
     * Starts the named zone of the cluster and returns the task produced by startZone.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "启动zone", description = "启动zone，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/zones/{zoneName}/start", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict(value = "id")
    public SuccessResponse<TaskInstance> startObZone(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "zone名", required = true) @PathVariable("zoneName") String zoneName) {
        return ResponseBuilder.single(zoneOperationService.startZone(id, zoneName));
    }

    /**
     * freezeServer is optional and binds as false when omitted; per its description, true asks for
     * a freeze (dump) before the servers are stopped.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "停止zone", description = "停止zone，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/zones/{zoneName}/stop", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict(value = "id")
    public SuccessResponse<TaskInstance> stopObZone(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "zone名", required = true) @PathVariable("zoneName") String zoneName,
            @Parameter(description = "是否在停止Server前执行转储") @RequestParam(value = "freezeServer", required = false,
                    defaultValue = "false") Boolean freezeServer) {
        return ResponseBuilder.single(zoneOperationService.stopZone(id, zoneName, freezeServer));
    }

    /**
     * Takes the same freezeServer flag as stop, also defaulting to false, and forwards it to
     * restartZone.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "重启zone", description = "重启zone，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/zones/{zoneName}/restart",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict(value = "id")
    public SuccessResponse<TaskInstance> restartObZone(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "zone名", required = true) @PathVariable("zoneName") String zoneName,
            @Parameter(description = "是否在停止Server前执行转储") @RequestParam(value = "freezeServer", required = false,
                    defaultValue = "false") Boolean freezeServer) {
        return ResponseBuilder.single(zoneOperationService.restartZone(id, zoneName, freezeServer));
    }

    /**
     * Posted to the cluster path rather than a zone path, so the target zone and its new
     * IDC/Region travel inside the validated ModifyZoneIdcParam.
     */
    @ApiOperation(summary = "修改zone的IDC/Region", description = "修改zone的IDC/Region，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/modifyZoneIdc", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict(value = "id")
    public NoDataResponse modifyZoneIdc(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "修改zoneIdc的参数", required = true) @RequestBody @Valid ModifyZoneIdcParam param) {
        zoneOperationService.modifyZoneIdc(id, param);
        // Returns an empty success response once modifyZoneIdc has returned; the caller gets no
        // task to follow.
        return ResponseBuilder.noData();
    }
}
