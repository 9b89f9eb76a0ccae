/*
 * Exposes REST endpoints under /api/v2 to add, list, delete, start, stop, restart, replace and
 * reinstall servers of a cluster named by a numeric path id. Each write endpoint checks the
 * caller's CLUSTER:UPDATE permit on that id before its body runs. It then turns path, query and
 * body values into one request object and hands it to serverOperationService, returning the
 * resulting TaskInstance through ResponseBuilder.single. The two listing endpoints instead build a
 * QueryServerParam filter, read through clusterService and wrap the list with
 * ResponseBuilder.iterable. The controller keeps no state besides the two injected services.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.param.AddServerParam;
import com.veldevel.ocp.obops.cluster.param.BatchAddServerRequest;
import com.veldevel.ocp.obops.cluster.param.BatchDeleteObServerRequest;
import com.veldevel.ocp.obops.cluster.param.DeleteObServerRequest;
import com.veldevel.ocp.obops.cluster.param.QueryServerParam;
import com.veldevel.ocp.obops.cluster.param.ReinstallServerParam;
import com.veldevel.ocp.obops.cluster.param.ReplaceServerParam;
import com.veldevel.ocp.obops.cluster.param.RestartServerParam;
import com.veldevel.ocp.obops.cluster.param.StartObServerRequest;
import com.veldevel.ocp.obops.cluster.param.StopObServerRequest;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.internal.cluster.ServerOperationServiceImpl;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.common.OpsRestrict;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Collections;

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
@RequestMapping(value = {"/api/v2"})
@Tag(name = "OceanBase Server", description = "OceanBase Server 管理")
@AuditResource(eventType = EventType.OB_CLUSTER_MANAGEMENT, resourceType = ResourceType.OB_CLUSTER)
@Slf4j
public class ObServerController {

    // Used only by the two listing endpoints; no write operation goes through it.
    @Autowired
    private ClusterService clusterService;

    // Injected by its concrete implementation type; every mutating endpoint delegates here and
    // passes the returned TaskInstance to the caller without inspecting it.
    @Autowired
    private ServerOperationServiceImpl serverOperationService;

    @Published(since = "3.1.2")
    @ApiOperation(summary = "给指定的zone增加server", description = "给指定的zone增加server，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/servers", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> addObServer(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "新增server传参", required = true) @Valid @RequestBody AddServerParam param) {
        // The single-zone body is wrapped into a batch request so both add endpoints share one
        // addServer path; for example, a body for zone z1 becomes a BatchAddServerRequest whose
        // zones list is [z1].
        return ResponseBuilder.single(serverOperationService.addServer(id, transformToBatchAddServerRequest(param)));
    }

    private BatchAddServerRequest transformToBatchAddServerRequest(AddServerParam param) {
        BatchAddServerRequest request = new BatchAddServerRequest();
        // Collections.singletonList returns an immutable one-element list, so any code downstream
        // that adds to or removes from zones throws UnsupportedOperationException.
        request.setZones(Collections.singletonList(param));
        return request;
    }

    @ApiOperation(summary = "给多个zone增加server", description = "给多个zone增加server，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/servers/batchAdd", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> batchAddObServer(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "批量新增server传参", required = true) @Valid @RequestBody BatchAddServerRequest batchAddServerRequest) {
        // The caller's BatchAddServerRequest goes to addServer unchanged, so several zones given
        // in one call still yield a single TaskInstance.
        return ResponseBuilder.single(serverOperationService.addServer(id, batchAddServerRequest));
    }

    /**
     * get the specified OceanBase server list within zone
     */
    @Published(since = "2.5.0")
    @ApiOperation(summary = "获取zone下server列表",
            operationId = "listObServersInZone",
            description = "获取zone下server列表，访问权限：'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/zones/{zoneName}/servers", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<Server> listObServers(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "zone名", required = true) @PathVariable("zoneName") String zoneName) {
        // Only zoneName is set on the builder; regionName and idcName are left unset, so the zone
        // from the path is the only filter handed to listServer.
        QueryServerParam param = QueryServerParam.builder().zoneName(zoneName).build();
        return ResponseBuilder.iterable(clusterService.listServer(id, param));
    }

    /**
     * get all the OceanBase server list
     */
    @Published(since = "2.5.0")
    @ApiOperation(summary = "获取OB集群server列表",
            operationId = "listObServersInCluster",
            description = "获取OB集群server列表，访问权限：'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/servers", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<Server> listAllObServers(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "所属Region名称") @RequestParam(value = "regionName", required = false) String regionName,
            @Parameter(description = "所属机房名称") @RequestParam(value = "idcName", required = false) String idcName) {
        // Both query parameters are optional and arrive as null when omitted, and they are copied
        // into the filter as is; for example, ?regionName=r1 gives regionName r1 and idcName null.
        // Unlike the write endpoints, neither listing endpoint carries @OpsRestrict.
        QueryServerParam param = QueryServerParam.builder().regionName(regionName).idcName(idcName).build();
        return ResponseBuilder.iterable(clusterService.listServer(id, param));
    }

    @ApiOperation(summary = "删除server", description = "删除server，访问权限：'CLUSTER:UPDATE', #id")
    @DeleteMapping(value = "/ob/clusters/{id:[\\d]+}/servers/{serverId:[\\d]+}",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> deleteObServer(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "server id", required = true) @PathVariable("serverId") Long serverId,
            @Parameter(description = "是否跳过主机运维，默认 false") @RequestParam(name = "skipHostOperation", required = false,
                    defaultValue = "false") boolean skipHostOperation,
            @Parameter(description = "幂等参数") @RequestParam(name = "clientToken", required = false) String clientToken) {
        // skipHostOperation falls back to false when the query parameter is absent, while
        // clientToken stays null. The server to delete comes from the path, because this DELETE
        // mapping reads no request body.
        DeleteObServerRequest request = DeleteObServerRequest.builder()
                .serverId(serverId)
                .skipHostOperation(skipHostOperation)
                .clientToken(clientToken)
                .build();
        // Resolves to the deleteServer overload taking a DeleteObServerRequest; the batch endpoint
        // below calls the overload taking a BatchDeleteObServerRequest.
        return ResponseBuilder.single(serverOperationService.deleteServer(id, request));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "批量删除server", description = "批量删除server，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/servers/batchDelete",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> batchDeleteObServer(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "server id 列表", required = true) @NotNull @Valid @RequestBody BatchDeleteObServerRequest param) {
        // Unlike the single delete, the server ids come from the JSON body of a POST. @NotNull
        // rejects a missing body, and @Valid checks its fields before deleteServer is reached.
        return ResponseBuilder.single(serverOperationService.deleteServer(id, param));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "启动server", description = "启动server，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/servers/{serverId:[\\d]+}/start",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> startObServer(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "server id", required = true) @PathVariable("serverId") Long serverId,
            @Parameter(description = "幂等参数") @RequestParam(name = "clientToken", required = false) String clientToken) {
        // Start takes no body: the server id comes from the path and the optional clientToken from
        // the query string, which is null when absent.
        StartObServerRequest request = StartObServerRequest.builder()
                .serverId(serverId)
                .clientToken(clientToken)
                .build();
        return ResponseBuilder.single(serverOperationService.startServer(id, request));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "停止server", description = "停止server，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/servers/{serverId:[\\d]+}/stop",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> stopObServer(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "server id", required = true) @PathVariable("serverId") Long serverId,
            @Parameter(description = "停止server传参", required = true) @Valid @RequestBody StopObServerRequest param) {
        // serverId is passed separately from the body, so the body does not have to name the
        // server; restart, replace and reinstall below take their arguments in the same form.
        return ResponseBuilder.single(serverOperationService.stopServer(id, serverId, param));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "重启server", description = "重启server，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/servers/{serverId:[\\d]+}/restart",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> restartObServer(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "server id", required = true) @PathVariable("serverId") Long serverId,
            @Parameter(description = "重启server传参", required = true) @Valid @RequestBody RestartServerParam param) {
        return ResponseBuilder.single(serverOperationService.restartServer(id, serverId, param));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "替换server", description = "替换server，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/servers/{serverId:[\\d]+}/replace",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> replaceObServer(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "server id", required = true) @PathVariable("serverId") Long serverId,
            @Parameter(description = "替换server传参", required = true) @Valid @RequestBody ReplaceServerParam param) {
        return ResponseBuilder.single(serverOperationService.replaceServer(id, serverId, param));
    }

    @ApiOperation(summary = "重装server", description = "重装server，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/servers/{serverId:[\\d]+}/reinstall",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> reinstallObServer(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "server id", required = true) @PathVariable("serverId") Long serverId,
            @Parameter(description = "重装server传参", required = true) @Valid @RequestBody ReinstallServerParam param) {
        return ResponseBuilder.single(serverOperationService.reinstallServer(id, serverId, param));
    }
}
