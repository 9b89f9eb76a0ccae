/*
 * Spring REST controller under /api/v2 that exposes Binlog cluster, server, instance, parameter,
 * throttle, subscription-connection and parameter-template operations over HTTP. Each handler
 * binds path variables, query parameters or the JSON body and makes one call on an injected
 * service. It wraps the result with ResponseBuilder as a single value, an iterable, a page or an
 * empty body; the template export is the exception and returns a raw Resource. Access is checked
 * before the handler runs, through the custom hasPermit expression in @PreAuthorize, scoped to
 * #clusterId whenever the path carries one, while the two cluster list endpoints use
 * @InnerEvaluate instead. The controller keeps no state of its own beyond the injected services,
 * so handlers do not depend on each other or on call order.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.binlog.BinlogClusterOperationService;
import com.veldevel.ocp.binlog.BinlogInstanceService;
import com.veldevel.ocp.binlog.BinlogServerOperationService;
import com.veldevel.ocp.binlog.internal.BinlogClusterParameterService;
import com.veldevel.ocp.binlog.internal.BinlogClusterServiceImpl;
import com.veldevel.ocp.binlog.internal.BinlogInstanceParameterService;
import com.veldevel.ocp.binlog.internal.model.BinlogClusterParameterTemplate;
import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.binlog.model.BinlogClusterParameter;
import com.veldevel.ocp.binlog.model.BinlogClusterParameterInfo;
import com.veldevel.ocp.binlog.model.BinlogInstanceParameter;
import com.veldevel.ocp.binlog.request.AddBinlogInstanceRequest;
import com.veldevel.ocp.binlog.request.AddBinlogServerRequest;
import com.veldevel.ocp.binlog.request.BinlogClusterParameterTemplateRequest;
import com.veldevel.ocp.binlog.request.BinlogInstanceThrottleRequest;
import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.binlog.request.ModifyBinlogClusterParameterRequest;
import com.veldevel.ocp.binlog.request.QueryBinlogClusterParam;
import com.veldevel.ocp.binlog.request.QueryBinlogClusterParameterTemplateRequest;
import com.veldevel.ocp.binlog.request.SwitchMasterBinlogInstanceRequest;
import com.veldevel.ocp.binlog.request.UpgradeBinlogClusterRequest;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceDump;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceThrottle;
import com.veldevel.ocp.core.openapi.Dedicated;
import com.veldevel.ocp.core.openapi.DedicatedTo;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.InnerEvaluate;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.precheck.PreCheckService;
import com.veldevel.ocp.service.precheck.model.PreCheckResponse;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v2")
@Tag(name = "Binlog", description = "Binlog 服务管理")
@AuditResource(eventType = EventType.BINLOG_SERVICE_MANAGEMENT, resourceType = ResourceType.BINLOG_SERVICE)
public class BinlogController {

    /**
     * Injected as the concrete BinlogClusterServiceImpl rather than an interface, and used only by
     * the three cluster read endpoints (view list, list, get).
     */
    @Autowired
    private BinlogClusterServiceImpl binlogClusterService;

    /**
     * Backs every cluster lifecycle change (create, delete, start, stop, restart, upgrade); each
     * of these hands back the TaskInstance the service returns.
     */
    @Autowired
    private BinlogClusterOperationService binlogClusterOperationService;

    /**
     * Used for server add, delete, start and stop; every call receives both the cluster id and,
     * except for add, the server id from the path.
     */
    @Autowired
    private BinlogServerOperationService binlogServerOperationService;

    /**
     * Serves all per-instance endpoints except instance parameters: listing, get, delete, start,
     * stop, restart, switch master, replica add, throttle and subscription connections.
     */
    @Autowired
    private BinlogInstanceService binlogInstanceService;

    /**
     * Covers both cluster parameters (metadata, list, modify) and the whole parameter-template
     * lifecycle, including export and YAML parsing.
     */
    @Autowired
    private BinlogClusterParameterService binlogClusterParameterService;

    /**
     * Used only for listing and modifying the parameters of a single named instance.
     */
    @Autowired
    private BinlogInstanceParameterService binlogInstanceParameterService;

    /**
     * Used only by createBinlogClusterPreCheck.
     */
    @Autowired
    private PreCheckService preCheckService;

    /**
     * Frontend-only list with an optional status filter; the pageable default of size
     * Integer.MAX_VALUE sorted by name ascending means a request without paging parameters gets
     * every matching cluster in one page.
     */
    @Dedicated(to = DedicatedTo.FRONTEND)
    @ApiOperation(summary = "查询 Binlog 集群列表，仅供前端 Binlog 集群列表页展示使用")
    @GetMapping(value = "/binlog/clustersView", produces = "application/json")
    @InnerEvaluate
    public PaginatedResponse<BinlogCluster> listBinlogClustersView(
            @Parameter(description = "状态") @Valid @RequestParam(value = "status", required = false) String statusList,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "name", direction = Sort.Direction.ASC) Pageable pageable) {
        // The status string is split on commas with String.split, which drops trailing empty
        // strings. For example "RUNNING,STOPPED" gives [RUNNING, STOPPED], "RUNNING," gives
        // [RUNNING], ",RUNNING" gives ["", RUNNING], and a null or empty value gives an empty list
        // rather than null.
        QueryBinlogClusterParam queryParam = QueryBinlogClusterParam.builder()
                .statusList(StringUtils.isNotEmpty(statusList) ? Arrays.asList(statusList.split(",")) : Collections.emptyList())
                .build();
        // The query object and pageable are passed through untouched; sorting and paging are
        // applied by the service, not here.
        return ResponseBuilder.paginated(binlogClusterService.listBinlogClustersView(queryParam, pageable));
    }

    @ApiOperation(summary = "查询 Binlog 集群列表")
    @GetMapping(value = "/binlog/clusters", produces = "application/json")
    @InnerEvaluate
    public PaginatedResponse<BinlogCluster> listBinlogClusters(
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "name", direction = Sort.Direction.ASC) Pageable pageable) {
        // A fresh query object with no field set, so this endpoint applies no status filter from
        // the controller side.
        QueryBinlogClusterParam queryParam = new QueryBinlogClusterParam();
        return ResponseBuilder.paginated(binlogClusterService.listBinlogClusters(queryParam, pageable));
    }

    /**
     * The [\d]+ pattern lets literal segments such as parameterInfo and parameterTemplates never
     * bind as a cluster id; a digit string too large for Long fails conversion before the method
     * runs.
     */
    @ApiOperation(summary = "获取 Binlog 集群")
    @GetMapping(value = "/binlog/clusters/{clusterId:[\\d]+}", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:READ', #clusterId)")
    public SuccessResponse<BinlogCluster> getBinlogCluster(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId) {
        return ResponseBuilder.single(binlogClusterService.getBinlogCluster(clusterId));
    }

    /**
     * Uses the unscoped BINLOG:CREATE permit because no cluster id exists yet; the service returns
     * a TaskInstance rather than the cluster itself.
     */
    @ApiOperation(summary = "创建 Binlog 集群")
    @PostMapping(value = "/binlog/clusters", produces = "application/json", consumes = "application/json")
    @PreAuthorize("hasPermit('BINLOG:CREATE')")
    public SuccessResponse<TaskInstance> createBinlogCluster(
            @Parameter(description = "创建 Binlog 集群请求", required = true) @Valid @RequestBody CreateBinlogClusterRequest request) {
        // The password and its setter go to SensitiveDataUtils before the service call, so the
        // service sees the field only after that step has had the chance to replace it.
        SensitiveDataUtils.decryptAndSetIfNeeded(request.getPassword(), request::setPassword);
        return ResponseBuilder.single(binlogClusterOperationService.createBinlogCluster(request));
    }

    /**
     * Takes the same request type and the same permit as the create endpoint, but returns a
     * PreCheckResponse from PreCheckService and is excluded from auditing.
     */
    @Published(since = "4.4.1")
    @ApiOperation(summary = "创建 Binlog 集群预检查")
    @PostMapping(value = "/binlog/clusters/createPreCheck", produces = "application/json", consumes = "application/json")
    @PreAuthorize("hasPermit('BINLOG:CREATE')")
    @AuditIgnore
    public SuccessResponse<PreCheckResponse> createBinlogClusterPreCheck(
            @Parameter(description = "创建 Binlog 集群请求", required = true) @Valid @RequestBody CreateBinlogClusterRequest request) {
        // Mirrors the password step of createBinlogCluster so the pre-check receives the password
        // in the same form the real create would.
        SensitiveDataUtils.decryptAndSetIfNeeded(request.getPassword(), request::setPassword);
        return ResponseBuilder.single(preCheckService.createBinlogClusterPreCheck(request));
    }

    /**
     * The only handler here that needs BINLOG:DELETE; server and instance deletions are guarded by
     * BINLOG:UPDATE instead.
     */
    @ApiOperation(summary = "删除 Binlog 集群")
    @DeleteMapping(value = "/binlog/clusters/{clusterId:[\\d]+}", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:DELETE', #clusterId)")
    public SuccessResponse<TaskInstance> deleteBinlogCluster(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId) {
        return ResponseBuilder.single(binlogClusterOperationService.deleteBinlogCluster(clusterId));
    }

    /**
     * Start, stop and restart all share the BINLOG:UPDATE permit on the cluster and differ only in
     * the service method called.
     */
    @ApiOperation(summary = "启动 Binlog 集群")
    @PostMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/start", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> startBinlogCluster(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId) {
        // Returns the TaskInstance produced by the service for this start request.
        return ResponseBuilder.single(binlogClusterOperationService.startBinlogCluster(clusterId));
    }

    @ApiOperation(summary = "停止 Binlog 集群")
    @PostMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/stop", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> stopBinlogCluster(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId) {
        // Same flow as start, routed to stopBinlogCluster.
        return ResponseBuilder.single(binlogClusterOperationService.stopBinlogCluster(clusterId));
    }

    @ApiOperation(summary = "重启 Binlog 集群")
    @PostMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/restart", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> restartBinlogCluster(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId) {
        // Same flow as start, routed to restartBinlogCluster.
        return ResponseBuilder.single(binlogClusterOperationService.restartBinlogCluster(clusterId));
    }

    /**
     * The cluster comes from the path and the upgrade details from the validated body; both are
     * forwarded together.
     */
    @ApiOperation(summary = "升级 Binlog 集群")
    @PostMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/upgrade", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> upgradeBinlogCluster(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "升级 Binlog 集群请求", required = true) @Valid @RequestBody UpgradeBinlogClusterRequest request) {
        return ResponseBuilder.single(binlogClusterOperationService.upgradeBinlogCluster(clusterId, request));
    }

    /**
     * Adding a server is checked against the cluster's UPDATE permit; the validated body describes
     * the server to add.
     */
    @ApiOperation(summary = "添加 Binlog Server")
    @PostMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/servers", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> addBinlogServer(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "添加 Binlog Server 请求", required = true) @Valid @RequestBody AddBinlogServerRequest request) {
        return ResponseBuilder.single(binlogServerOperationService.addBinlogServer(clusterId, request));
    }

    /**
     * The permit is evaluated on clusterId only; serverId is handed to the service together with
     * it.
     */
    @ApiOperation(summary = "删除 Binlog Server")
    @DeleteMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/servers/{serverId:[\\d]+}", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> deleteBinlogServer(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog Server ID", required = true) @PathVariable("serverId") Long serverId) {
        return ResponseBuilder.single(binlogServerOperationService.deleteBinlogServer(clusterId, serverId));
    }

    /**
     * Like stop, this forwards the cluster id and the server id and returns the service's
     * TaskInstance.
     */
    @ApiOperation(summary = "启动 Binlog Server")
    @PostMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/servers/{serverId:[\\d]+}/start", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> startBinlogServer(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog Server ID", required = true) @PathVariable("serverId") Long serverId) {
        return ResponseBuilder.single(binlogServerOperationService.startBinlogServer(clusterId, serverId));
    }

    /**
     * Mirror of startBinlogServer, routed to stopBinlogServer.
     */
    @ApiOperation(summary = "停止 Binlog Server")
    @PostMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/servers/{serverId:[\\d]+}/stop", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> stopBinlogServer(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog Server ID", required = true) @PathVariable("serverId") Long serverId) {
        return ResponseBuilder.single(binlogServerOperationService.stopBinlogServer(clusterId, serverId));
    }

    /**
     * Parameter metadata is not tied to a cluster, so the permit is unscoped; version is optional
     * and is forwarded as null when absent.
     */
    @ApiOperation(summary = "查询 Binlog 集群参数元信息")
    @GetMapping(value = "/binlog/clusters/parameterInfo", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:READ')")
    public IterableResponse<BinlogClusterParameterInfo> listBinlogClusterParametersInfo(
            @Parameter(description = "binlog 版本") @Valid @RequestParam(value = "version", required = false) String version) {
        return ResponseBuilder.iterable(binlogClusterParameterService.listBinlogClusterParameterInfo(version));
    }

    /**
     * Returns the cluster's current parameters wrapped as an iterable response.
     */
    @ApiOperation(summary = "查询 Binlog 集群参数")
    @GetMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/parameters", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:READ', #clusterId)")
    public IterableResponse<BinlogClusterParameter> listBinlogClusterParameters(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId) {
        // Like the other per-cluster reads, this permit check names #clusterId.
        return ResponseBuilder.iterable(binlogClusterParameterService.listBinlogClusterParameters(clusterId));
    }

    /**
     * The change is applied inside the service call, and the handler returns an empty success
     * body.
     */
    @ApiOperation(summary = "修改 Binlog 集群参数")
    @PatchMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/parameters", produces = "application/json", consumes = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public NoDataResponse modifyBinlogClusterParameter(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "修改 Binlog 集群参数请求", required = true) @Valid @RequestBody ModifyBinlogClusterParameterRequest request) {
        // Any exception from the service propagates, so noData is returned only after the
        // modification call completes normally.
        binlogClusterParameterService.modifyBinlogClusterParameter(clusterId, request);
        return ResponseBuilder.noData();
    }

    /**
     * Lists the instances of one cluster; the body is an iterable, not a page.
     */
    @ApiOperation(summary = "查询 Binlog 实例列表")
    @GetMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:READ', #clusterId)")
    public IterableResponse<BinlogInstance> listBinlogInstances(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId) {
        return ResponseBuilder.iterable(binlogInstanceService.listBinlogInstances(clusterId));
    }

    /**
     * Instance names are restricted by the path pattern to ASCII letters and digits, so a name
     * containing '_' or '-' matches none of the instance routes.
     */
    @ApiOperation(summary = "获取 Binlog 实例")
    @GetMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances/{instanceName:[a-zA-Z0-9]+}", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:READ', #clusterId)")
    public SuccessResponse<BinlogInstance> getBinlogInstance(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog 实例名", required = true) @PathVariable("instanceName") String instanceName) {
        return ResponseBuilder.single(binlogInstanceService.getBinlogInstance(clusterId, instanceName));
    }

    /**
     * Unlike cluster and server deletion, this returns an empty body instead of a TaskInstance.
     */
    @ApiOperation(summary = "删除 Binlog 实例")
    @DeleteMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances/{instanceName:[a-zA-Z0-9]+}", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public NoDataResponse deleteBinlogInstance(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog 实例名", required = true) @PathVariable("instanceName") String instanceName) {
        binlogInstanceService.deleteBinlogInstance(clusterId, instanceName);
        return ResponseBuilder.noData();
    }

    /**
     * Start, stop and restart of an instance take the cluster id and instance name and return the
     * service's TaskInstance.
     */
    @ApiOperation(summary = "启动 Binlog 实例")
    @PostMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances/{instanceName:[a-zA-Z0-9]+}/start", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> startBinlogInstance(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog 实例名", required = true) @PathVariable("instanceName") String instanceName) {
        return ResponseBuilder.single(binlogInstanceService.startBinlogInstance(clusterId, instanceName));
    }

    /**
     * Same flow as startBinlogInstance, routed to stopBinlogInstance.
     */
    @ApiOperation(summary = "停止 Binlog 实例")
    @PostMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances/{instanceName:[a-zA-Z0-9]+}/stop", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> stopBinlogInstance(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog 实例名", required = true) @PathVariable("instanceName") String instanceName) {
        return ResponseBuilder.single(binlogInstanceService.stopBinlogInstance(clusterId, instanceName));
    }

    /**
     * Same flow as startBinlogInstance, routed to restartBinlogInstance.
     */
    @ApiOperation(summary = "重启 Binlog 实例")
    @PostMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances/{instanceName:[a-zA-Z0-9]+}/restart", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> restartBinlogInstance(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog 实例名", required = true) @PathVariable("instanceName") String instanceName) {
        return ResponseBuilder.single(binlogInstanceService.restartBinlogInstance(clusterId, instanceName));
    }

    /**
     * Only the force field of the validated body is forwarded; the instance is identified by the
     * path.
     */
    @ApiOperation(summary = "Binlog 实例切主")
    @PostMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances/{instanceName:[a-zA-Z0-9]+}/switchMaster", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> switchMasterBinlogInstance(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog 实例名", required = true) @PathVariable("instanceName") String instanceName,
            @Parameter(description = "Binlog 实例切主请求", required = true) @Valid @RequestBody SwitchMasterBinlogInstanceRequest request) {
        // The returned TaskInstance comes straight from switchMasterBinlogInstance.
        return ResponseBuilder.single(binlogInstanceService.switchMasterBinlogInstance(clusterId, instanceName, request.getForce()));
    }

    /**
     * POST /instances/add does not clash with the {instanceName} routes, because those accept only
     * GET and DELETE at that depth and POST only on deeper paths such as /start.
     */
    @ApiOperation(summary = "增加 Binlog 实例副本")
    @PostMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances/add", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> addBinlogInstances(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog 增加实例请求", required = true) @Valid @RequestBody AddBinlogInstanceRequest request) {
        return ResponseBuilder.single(binlogInstanceService.addBinlogInstances(clusterId, request));
    }

    /**
     * Reads the parameters of one instance through the instance-parameter service, not the cluster
     * one.
     */
    @ApiOperation(summary = "查询 Binlog 实例参数")
    @GetMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances/{instanceName:[a-zA-Z0-9]+}/parameters", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:READ', #clusterId)")
    public IterableResponse<BinlogInstanceParameter> listBinlogInstanceParameters(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog 实例名", required = true) @PathVariable("instanceName") String instanceName) {
        return ResponseBuilder.iterable(binlogInstanceParameterService.listBinlogInstanceParameters(clusterId, instanceName));
    }

    /**
     * Reuses ModifyBinlogClusterParameterRequest as the body type, so instance-level changes are
     * sent in the same shape as cluster-level ones.
     */
    @ApiOperation(summary = "修改 Binlog 实例参数")
    @PatchMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances/{instanceName:[a-zA-Z0-9]+}/parameters", produces = "application/json", consumes = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public NoDataResponse modifyBinlogInstanceParameter(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog 实例名", required = true) @PathVariable("instanceName") String instanceName,
            @Parameter(description = "修改 Binlog 实例参数请求", required = true) @Valid @RequestBody ModifyBinlogClusterParameterRequest request) {
        binlogInstanceParameterService.modifyBinlogInstanceParameter(clusterId, instanceName, request);
        return ResponseBuilder.noData();
    }

    /**
     * Writes throttle settings and returns an empty body; the GET on the same path reads them
     * back.
     */
    @ApiOperation(summary = "配置 Binlog 实例限流")
    @PostMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances/{instanceName:[a-zA-Z0-9]+}/throttle",
            consumes = "application/json", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public NoDataResponse configureBinlogInstanceThrottle(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog 实例名", required = true) @PathVariable("instanceName") String instanceName,
            @Parameter(description = "限流请求", required = true) @Valid @RequestBody BinlogInstanceThrottleRequest request) {
        binlogInstanceService.configureBinlogInstanceThrottle(clusterId, instanceName, request);
        return ResponseBuilder.noData();
    }

    /**
     * Returns the instance's current throttle settings as a single value.
     */
    @ApiOperation(summary = "查询 Binlog 实例限流")
    @GetMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances/{instanceName:[a-zA-Z0-9]+}/throttle", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:READ', #clusterId)")
    public SuccessResponse<BinlogInstanceThrottle> getBinlogInstanceThrottle(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog 实例名", required = true) @PathVariable("instanceName") String instanceName) {
        return ResponseBuilder.single(binlogInstanceService.getBinlogInstanceThrottle(clusterId, instanceName));
    }

    /**
     * Lists the subscription connections currently reported for one instance.
     */
    @ApiOperation(summary = "查询 Binlog 实例订阅连接列表")
    @GetMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances/{instanceName:[a-zA-Z0-9]+}/dumps", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:READ', #clusterId)")
    public IterableResponse<BinlogInstanceDump> listBinlogInstanceDumps(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog 实例名", required = true) @PathVariable("instanceName") String instanceName) {
        return ResponseBuilder.iterable(binlogInstanceService.listBinlogInstanceDumps(clusterId, instanceName));
    }

    /**
     * dumpId must be digits in the path but is bound as a String, so a value such as "007" reaches
     * the service unchanged and a long digit run cannot overflow a numeric type.
     */
    @ApiOperation(summary = "关闭 Binlog 实例订阅连接")
    @DeleteMapping(value = "/binlog/clusters/{clusterId:[\\d]+}/instances/{instanceName:[a-zA-Z0-9]+}/dumps/{dumpId:[\\d]+}", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE', #clusterId)")
    public NoDataResponse deleteBinlogInstanceDump(
            @Parameter(description = "Binlog 集群 ID", required = true) @PathVariable("clusterId") Long clusterId,
            @Parameter(description = "Binlog 实例名", required = true) @PathVariable("instanceName") String instanceName,
            @Parameter(description = "订阅连接 ID", required = true) @PathVariable("dumpId") String dumpId) {
        binlogInstanceService.closeBinlogInstanceDump(clusterId, instanceName, dumpId);
        return ResponseBuilder.noData();
    }

    /**
     * Optional name filter over templates; with no paging parameters every match comes back in one
     * page, highest id first.
     */
    @ApiOperation(summary = "获取 Binlog 集群参数模板列表")
    @GetMapping(value = "/binlog/clusters/parameterTemplates", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:READ')")
    public PaginatedResponse<BinlogClusterParameterTemplate> listBinlogClusterParameterTemplates(
            @Parameter(description = "模板名") @Valid @RequestParam(value = "name", required = false) String nameLike,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Sort.Direction.DESC) Pageable pageable) {
        // Only nameLike is set; it stays null when the name parameter is omitted.
        QueryBinlogClusterParameterTemplateRequest request = QueryBinlogClusterParameterTemplateRequest.builder()
                .nameLike(nameLike)
                .build();
        return ResponseBuilder.paginated(binlogClusterParameterService.listBinlogClusterParameterTemplates(request, pageable));
    }

    /**
     * Templates are not scoped to a cluster, so the BINLOG:READ check has no resource argument.
     */
    @ApiOperation(summary = "获取 Binlog 集群参数模板")
    @GetMapping(value = "/binlog/clusters/parameterTemplates/{id:[\\d]+}", produces = "application/json")
    @PreAuthorize("hasPermit('BINLOG:READ')")
    public SuccessResponse<BinlogClusterParameterTemplate> getBinlogClusterParameterTemplate(
            @Parameter(description = "模板ID", required = true) @PathVariable("id") Long templateId) {
        return ResponseBuilder.single(binlogClusterParameterService.getBinlogClusterParameterTemplate(templateId));
    }

    /**
     * Creating a template requires BINLOG:UPDATE, not BINLOG:CREATE.
     */
    @ApiOperation(summary = "创建 Binlog 集群参数模板")
    @PostMapping(value = "/binlog/clusters/parameterTemplates", produces = "application/json", consumes = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE')")
    public SuccessResponse<BinlogClusterParameterTemplate> createBinlogClusterParameterTemplate(
            @Parameter(description = "创建 Binlog 集群参数模板传参", required = true) @Valid @RequestBody BinlogClusterParameterTemplateRequest request) {
        return ResponseBuilder.single(binlogClusterParameterService.createBinlogClusterParameterTemplate(request));
    }

    /**
     * The template id comes from the path and the new content from the validated body; the service
     * returns the resulting template.
     */
    @ApiOperation(summary = "修改 Binlog 集群参数模板")
    @PutMapping(value = "/binlog/clusters/parameterTemplates/{id:[\\d]+}", produces = "application/json", consumes = "application/json")
    @PreAuthorize("hasPermit('BINLOG:UPDATE')")
    public SuccessResponse<BinlogClusterParameterTemplate> updateBinlogClusterParameterTemplate(
            @Parameter(description = "模板ID", required = true) @PathVariable("id") Long templateId,
            @Parameter(description = "修改 Binlog 集群参数模板传参", required = true) @Valid @RequestBody BinlogClusterParameterTemplateRequest request) {
        return ResponseBuilder.single(binlogClusterParameterService.updateBinlogClusterParameterTemplate(templateId, request));
    }

    /**
     * Deletion returns an empty body once the service call completes without throwing.
     */
    @ApiOperation(summary = "删除 Binlog 集群参数模板")
    @DeleteMapping("/binlog/clusters/parameterTemplates/{id:[\\d]+}")
    @PreAuthorize("hasPermit('BINLOG:UPDATE')")
    public NoDataResponse deleteBinlogClusterParameterTemplate(
            @Parameter(description = "模板ID", required = true) @PathVariable("id") Long templateId) {
        binlogClusterParameterService.deleteBinlogClusterParameterTemplate(templateId);
        return ResponseBuilder.noData();
    }

    /**
     * Export is a POST that bypasses ResponseBuilder and streams the Resource as
     * application/octet-stream.
     */
    @ApiOperation(summary = "导出 Binlog 集群参数模版")
    @PostMapping("/binlog/clusters/parameterTemplates/{id:[\\d]+}/export")
    @PreAuthorize("hasPermit('BINLOG:UPDATE')")
    public ResponseEntity<Resource> exportBinlogClusterParameterTemplate(
            @Parameter(description = "模板ID", required = true) @PathVariable("id") Long templateId) {
        // The service builds the downloadable Resource; the controller only sets the response
        // headers.
        Resource resource = binlogClusterParameterService.exportBinlogClusterParameterTemplate(templateId);
        // The Content-Disposition header carries no filename parameter, so the client chooses the
        // saved file's name.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header("Content-Disposition", "attachment")
                .body(resource);
    }

    /**
     * Reads a multipart part named "file" and returns the template parsed from it.
     */
    @ApiOperation(summary = "解析 Binlog 集群参数模版 yaml 文件")
    @PostMapping("/binlog/clusters/parameterTemplates/parseFile")
    @PreAuthorize("hasPermit('BINLOG:UPDATE')")
    public SuccessResponse<BinlogClusterParameterTemplate> parseBinlogClusterParameterTemplateFile(
            @RequestPart("file") MultipartFile file) {
        // The MultipartFile is forwarded as received; all parsing happens in the parameter
        // service.
        return ResponseBuilder.single(binlogClusterParameterService.parseBinlogClusterParameterTemplateFile(file));
    }
}
