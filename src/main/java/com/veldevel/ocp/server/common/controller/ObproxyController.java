/*
 * Serves the REST API under /api/v2 for OBProxy clusters. It covers servers, links to OB clusters,
 * parameters and parameter templates, load balancer services and instances, load balance apps, CPU
 * core binding, SSL and locks. Each handler passes a permission check declared on it, then
 * decrypts or reshapes the request where needed, calls one injected service, and wraps the result
 * with ResponseBuilder as a single item, an iterable, a page or an empty body. Most changing
 * operations return a TaskInstance from the service rather than a finished result. Link and
 * proxyro-password handlers pick the multi-cluster service or the local one from
 * OcpClusterProperty on each request, and several path-variable endpoints build the same param
 * objects as their body-based counterparts and call the same service methods.
 */
package com.veldevel.ocp.server.common.controller;

import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_TENANT_PASSWORD_INVALID;
import static com.veldevel.ocp.core.security.util.SensitiveDataUtils.decryptAndSetIfNeeded;
import static com.veldevel.ocp.core.security.util.SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded;
import static com.veldevel.ocp.core.security.util.SensitiveDataUtils.decryptObPasswdIfNeededThenValidateAndSet;

import com.veldevel.ocp.binlog.BinlogInstanceService;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkParam;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.core.model.obproxy.LBInstance;
import com.veldevel.ocp.core.model.obproxy.LBService;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.InnerEvaluate;
import com.veldevel.ocp.core.security.authorization.InternalApi;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.ha.mc.McObProxyClusterOperationService;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obproxyops.ObproxyOperationService;
import com.veldevel.ocp.obproxyops.ObproxyParameterService;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.app.ObproxyLoadBalanceService;
import com.veldevel.ocp.obproxyops.app.model.LoadBalanceAppInfo;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceApp;
import com.veldevel.ocp.obproxyops.app.param.CreateLoadBalanceAppParam;
import com.veldevel.ocp.obproxyops.app.param.UpdateLoadBalanceAppParam;
import com.veldevel.ocp.obproxyops.lb.ObproxyLbService;
import com.veldevel.ocp.obproxyops.lb.param.LBInstanceConfigParam;
import com.veldevel.ocp.obproxyops.lb.param.LBServiceConfigParam;
import com.veldevel.ocp.obproxyops.model.ObproxyClusterParameter;
import com.veldevel.ocp.obproxyops.model.ObproxyClusterParameterChange;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;
import com.veldevel.ocp.obproxyops.model.ObproxyParameterTemplate;
import com.veldevel.ocp.obproxyops.model.ParameterInfo;
import com.veldevel.ocp.obproxyops.model.ProxyroRelationResource;
import com.veldevel.ocp.obproxyops.param.AddObLinkParam;
import com.veldevel.ocp.obproxyops.param.ChangeObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.ChangeObproxyPasswordParam;
import com.veldevel.ocp.obproxyops.param.ChangeProxyroPasswordParam;
import com.veldevel.ocp.obproxyops.param.CreateObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObLinkParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.EnableObproxySSLParam;
import com.veldevel.ocp.obproxyops.param.HotRestartObproxyParam;
import com.veldevel.ocp.obproxyops.param.InstallObproxyParam;
import com.veldevel.ocp.obproxyops.param.ListObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.ObLinkParam;
import com.veldevel.ocp.obproxyops.param.ObProxyStatusAnalyzeParam;
import com.veldevel.ocp.obproxyops.param.ObproxyMoveOutParam;
import com.veldevel.ocp.obproxyops.param.ObproxyParameterTemplateRequest;
import com.veldevel.ocp.obproxyops.param.ObproxyTakeOverParam;
import com.veldevel.ocp.obproxyops.param.ObproxyTakeOverPreCheckParam;
import com.veldevel.ocp.obproxyops.param.OfflineObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.OnlineObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.QueryObproxyParameterTemplateRequest;
import com.veldevel.ocp.obproxyops.param.RefreshObproxyServerParameterParam;
import com.veldevel.ocp.obproxyops.param.RestartObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.StartObproxyParam;
import com.veldevel.ocp.obproxyops.param.StartObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.StopObproxyParam;
import com.veldevel.ocp.obproxyops.param.StopObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.UpdateObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.UpgradeObproxyParam;
import com.veldevel.ocp.obproxyops.param.UpgradeObproxyServerParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;
import com.veldevel.ocp.service.bindcpucore.model.BindCpuCoreConfigInfo;
import com.veldevel.ocp.service.bindcpucore.model.BindCpuCoreRequest;
import com.veldevel.ocp.service.bindcpucore.model.ServerBindCoreState;
import com.veldevel.ocp.service.bindcpucore.model.SwitchBindCoreStateRequest;
import com.veldevel.ocp.service.bindcpucore.service.CpuCoreBindService;
import com.veldevel.ocp.service.odpclient.OdpClientOperationService;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdParam;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdResult;
import com.veldevel.ocp.service.precheck.PreCheckService;
import com.veldevel.ocp.service.precheck.model.PreCheckResponse;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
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
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Flux;

@RestController
@RequestMapping(value = "/api/v2")
@Tag(name = "Obproxy", description = "Obproxy 管理")
@Validated
@AuditResource(eventType = EventType.OB_PROXY_CLUSTER_MANAGEMENT, resourceType = ResourceType.OB_PROXY_CLUSTER)
@Slf4j
public class ObproxyController {

    /**
     * Backs cluster listing and reads, simple updates, single and batch link deletion in local
     * mode, tagging, lock and unlock, and the streamed status analysis.
     */
    @Autowired
    private ObproxyService obproxyService;

    /**
     * Backs the operations that return a TaskInstance: create, delete and move out of clusters,
     * server start, stop, restart, delete and upgrade, take over, link checks, link adds in local
     * mode, password changes and SSL.
     */
    @Autowired
    private ObproxyOperationService obproxyOperationService;

    /**
     * Backs parameter metadata, cluster parameter reads and changes, the change history, server
     * parameter refresh and all parameter template endpoints, including file export and parse.
     */
    @Autowired
    private ObproxyParameterService obproxyParameterService;

    /**
     * Optional bean, so it may be absent from the context. Every call to it in this class is
     * guarded by isMultiClusterModeEnabled(), and when that is false the same request goes to
     * obproxyService or obproxyOperationService.
     */
    @Autowired(required = false)
    private McObProxyClusterOperationService mcObProxyClusterOperationService;

    /**
     * Read at request time by the handlers that branch between multi-cluster and local services:
     * batch link delete, link adds and the proxyro password change.
     */
    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    /**
     * Serves load balance app configs, both the per-cluster CRUD endpoints and the open
     * client-side lookup.
     */
    @Autowired
    private ObproxyLoadBalanceService obproxyLoadBalanceService;

    /**
     * Optional bean, so it may be absent from the context; in this class it is read only by the
     * internal endpoint that updates the local proxyro password.
     */
    @Autowired(required = false)
    private OdpClientOperationService odpClientOperationService;

    /**
     * Serves LB services and LB instances, the export and parse of LB instance config files, and
     * the weight changes behind the server online and offline endpoints.
     */
    @Autowired
    private ObproxyLbService obproxyLbService;

    /**
     * Serves CPU core binding: the per-cluster binding config and the bind state of each proxy
     * server.
     */
    @Autowired
    private CpuCoreBindService cpuCoreBindService;

    /**
     * Looked up by OBProxy cluster id to list the binlog instances that relate to a cluster.
     */
    @Autowired
    private BinlogInstanceService binlogInstanceService;

    /**
     * Runs the move-out pre-check, which takes the same body as the move-out operation itself.
     */
    @Autowired
    private PreCheckService preCheckService;

    @Published(since = "3.1.2")
    @PagingApiOperation(summary = "获取obproxy集群列表", description = "获取obproxy集群列表")
    @GetMapping(value = "/obproxy/clusters", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public PaginatedResponse<ObproxyCluster> listObproxyClusters(
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Sort.Direction.ASC) Pageable pageable,
            @RequestParam(name = "status", required = false) List<ObproxyClusterStatus> statusList,
            @Parameter(description = "obproxy 集群名或者可连接的 OB 集群名") @Valid @RequestParam(value = "name", required = false) String name,
            @Parameter(description = "标签ID集合") @RequestParam(name = "tagId", required = false) List<Long> tagIdList,
            @Parameter(description = "是否携带远程OCP的集群") @RequestParam(name = "withRemote", required = false, defaultValue = "false") Boolean withRemote) {

        // Bundles the filters into one param object so the service gets them together. Any of
        // name, statusList and tagIdList may be null when the caller leaves it out, while
        // withRemote falls back to false through its default value.
        ListObproxyClusterParam listObproxyClusterParam = ListObproxyClusterParam.builder()
                .name(name)
                .statusList(statusList)
                .tagIdList(tagIdList)
                .withRemote(withRemote)
                .build();
        return ResponseBuilder.paginated(obproxyService.listObproxyClusters(listObproxyClusterParam, pageable));
    }

    /**
     * Creates a cluster and returns the task that carries out the creation. The body is validated
     * before the handler runs, and permission is checked without a resource id because the cluster
     * does not exist yet.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "创建obproxy集群", description = "创建obproxy集群")
    @PostMapping(value = "/obproxy/clusters", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:CREATE')")
    public SuccessResponse<TaskInstance> createObproxyCluster(
            @Parameter(description = "创建obproxy集群传参", required = true) @Valid @RequestBody CreateObproxyClusterParam body) {
        // Both passwords may arrive encrypted. Each helper call reads the current value and
        // receives the setter, so the field on the body is replaced in place. Both fields have to
        // be handled before the service call because the same body object is passed on.
        decryptAndSetIfNeeded(body.getPassword(), body::setPassword);
        decryptAndSetIfNeeded(body.getProxyroPassword(), body::setProxyroPassword);
        return ResponseBuilder.single(obproxyOperationService.createObproxyCluster(body));
    }

    /**
     * The [\d]+ constraint on id lets only digit segments match. Literal paths such as
     * /obproxy/clusters/parameterTemplates are therefore never read as a cluster id, and a
     * non-numeric id fails to match rather than failing conversion to Long.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "获取指定obproxy集群信息", description = "获取指定obproxy集群信息")
    @GetMapping(value = "/obproxy/clusters/{id:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ', #id)")
    public SuccessResponse<ObproxyCluster> getObproxyCluster(
            @Parameter(description = "OBProxy 集群 ID", required = true) @PathVariable(value = "id") Long id) {
        return ResponseBuilder.single(obproxyService.getObproxyClusterWithoutObConnections(id));
    }

    /**
     * PATCH with a validated body. The service both applies the change and returns the updated
     * cluster, which is sent back as a single item with no task involved.
     */
    @Published(since = "3.1.2")
    @Operation(summary = "更新obproxy集群配置信息，暂时只有address和port可以更新")
    @PatchMapping(value = "/obproxy/clusters/{id:[\\d]+}", consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<ObproxyCluster> patchObproxyCluster(
            @Parameter(description = "OBProxy 集群 ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "更新 OBProxy 集群信息参数", required = true) @Valid @RequestBody UpdateObproxyClusterParam param) {
        return ResponseBuilder.single(obproxyService.updateObproxyCluster(id, param));
    }

    /**
     * Deletes a cluster through a task. The body is optional, while force and clientToken still
     * come from the query string, with force defaulting to false.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "删除obproxy集群", description = "删除obproxy集群")
    @DeleteMapping(value = "/obproxy/clusters/{id:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:DELETE', #id)")
    public SuccessResponse<TaskInstance> deleteObproxyCluster(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Deprecated @Parameter(description = "是否强制删除") @RequestParam(name = "force", required = false, defaultValue = "false") Boolean force,
            @Deprecated @Parameter(description = "幂等参数") @RequestParam(name = "clientToken", required = false) String clientToken,
            @Parameter(description = "删除 OBProxy 参数") @Valid @RequestBody(required = false) DeleteObproxyClusterParam param) {
        // The body is optional, so when it is missing an empty param is created to give the two
        // setters below an object to write to.
        if (param == null) {
            param = new DeleteObproxyClusterParam();
        }
        // These two setters always write the query-string values over the body, defaults included.
        // Only the query string decides force and clientToken: with no force parameter, force ends
        // up false whatever the body held, and a missing clientToken becomes null.
        param.setForce(force);
        param.setClientToken(clientToken);
        return ResponseBuilder.single(obproxyOperationService.deleteObproxyCluster(id, param));
    }

    /**
     * Move-out takes the same ObproxyMoveOutParam as the move-out pre-check near the end of this
     * class, so a client can run the check with the same input before starting the task.
     */
    @ApiOperation(summary = "迁出obproxy集群", description = "迁出obproxy集群")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/moveOut", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> moveOutObproxyCluster(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "迁出obproxy集群的参数", required = true) @Valid @RequestBody ObproxyMoveOutParam param) {
        return ResponseBuilder.single(obproxyOperationService.moveOutObproxyCluster(id, param));
    }

    /**
     * Removes the link between this proxy cluster and the one OB cluster named in the path. The
     * service call returns nothing, so the handler answers with an empty response and no task.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "删除obproxy和OB集群的关联", description = "删除obproxy集群和OB集群关联")
    @DeleteMapping(value = "/obproxy/clusters/{id:[\\d]+}/obLinks/{obClusterName}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public NoDataResponse deleteObLink(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "ob集群名", required = true) @PathVariable(value = "obClusterName") String obClusterName) {
        obproxyService.deleteObLinks(id, obClusterName);
        return ResponseBuilder.noData();
    }

    /**
     * Batch removal of links. The permission check carries no resource id here, and which links go
     * comes only from the body.
     */
    @ApiOperation(summary = "批量删除obproxy和OB集群的关联", description = "批量删除obproxy集群和OB集群关联")
    @PostMapping(value = "/obproxy/obLinks/batchDelete", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE')")
    public NoDataResponse batchDeleteObLink(
            @Parameter(description = "批量删除OB连接信息传参", required = true) @Valid @RequestBody DeleteObLinkParam body) {
        // In multi-cluster mode the batch goes to the multi-cluster service, otherwise to the
        // local service. Both paths return nothing, so the response is empty either way.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObProxyClusterOperationService.batchDeleteObLinks(body);
        } else {
            obproxyService.batchDeleteObLinks(body);
        }
        return ResponseBuilder.noData();
    }

    /**
     * Changes the cluster's root@proxysys password and returns the task doing it. The cluster id
     * comes from the path and the new password from the body.
     */
    @ApiOperation(summary = "修改obproxy集群管理密码(root@proxysys)", description = "修改obproxy集群管理密码(root@proxysys)")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/changePassword", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> changeProxysysPassword(
            @Parameter(description = "修改密码传参", required = true) @Valid @RequestBody ChangeObproxyPasswordParam body,
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id) {
        // Only the new-password field is decrypted, in place, before the body is handed to the
        // service unchanged.
        decryptAndSetIfNeeded(body.getNewPassword(), body::setNewPassword);
        return ResponseBuilder.single(obproxyOperationService.changeProxysysPassword(id, body));
    }

    /**
     * Installs extra proxy servers into an existing cluster. The validated body is passed on
     * unchanged, with no decryption step, and the result is the install task.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "为已有obproxy集群添加obproxy", description = "为已有obproxy集群添加obproxy")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/obproxies/batchAdd", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> addObproxies(
            @Parameter(description = "创建obproxy传参", required = true) @Valid @RequestBody InstallObproxyParam body,
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id) {
        return ResponseBuilder.single(obproxyOperationService.addObproxyServer(id, body));
    }

    /**
     * Adds links from this cluster to OB clusters. Each ObLinkParam in the list describes one
     * link, and one task covers the whole list.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "为已有obproxy集群批量新增OB连接信息", description = "为已有obproxy集群批量新增OB连接信息")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/obLinks/batchAdd", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> addObLinks(
            @Parameter(description = "新增OB连接信息传参", required = true) @Valid @RequestBody List<ObLinkParam> body,
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id) {
        // The task comes from whichever service matches the mode reported on this request: the
        // multi-cluster service when the mode is enabled, the local operation service otherwise.
        TaskInstance taskInstance;
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            taskInstance = mcObProxyClusterOperationService.addObLinks(id, body);
        } else {
            taskInstance = obproxyOperationService.addObLinks(id, body);
        }
        return ResponseBuilder.single(taskInstance);
    }

    /**
     * Batch form of adding links, with all targets in one AddObLinkParam. The permission check
     * carries no cluster id, and the service is picked by mode as in the per-cluster add.
     */
    @ApiOperation(summary = "批量为已有obproxy集群新增OB连接信息", description = "批量为已有obproxy集群新增OB连接信息")
    @PostMapping(value = "/obproxy/obLinks/batchAdd", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE')")
    public SuccessResponse<TaskInstance> batchAddObLink(
            @Parameter(description = "批量新增OB连接信息传参", required = true) @Valid @RequestBody AddObLinkParam body) {
        TaskInstance taskInstance;
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            taskInstance = mcObProxyClusterOperationService.batchAddObLink(body);
        } else {
            taskInstance = obproxyOperationService.batchAddObLink(body);
        }
        return ResponseBuilder.single(taskInstance);
    }

    /**
     * Lists parameter metadata. Name and version are both optional filters and are passed to the
     * service as given, null when absent.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "获取obproxy参数元数据列表", description = "获取obproxy参数元数据列表")
    @GetMapping(value = "/obproxy/parameterInfo", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ')")
    public IterableResponse<ParameterInfo> listObproxyParameterInfo(
            @Parameter(description = "obproxy 参数名") @Valid @RequestParam(value = "name", required = false) String name,
            @Parameter(description = "obproxy 版本") @Valid @RequestParam(value = "version", required = false) String version) {
        return ResponseBuilder.iterable(obproxyParameterService.listObproxyParameterInfo(name, version));
    }

    /**
     * onlyGlobal defaults to true, so only GLOBAL-level parameters come back unless the caller
     * passes onlyGlobal=false.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "获取obproxy参数列表", description = "获取obproxy参数列表")
    @GetMapping(value = "/obproxy/clusters/{id:[\\d]+}/parameters", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ', #id)")
    public IterableResponse<ObproxyClusterParameter> getObproxyClusterParameters(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "是否仅查询 GLOBAL 级别参数。目前白屏没做限制，需要将非 GLOBAL 级别的参数过滤掉")
            @RequestParam(value = "onlyGlobal", required = false, defaultValue = "true") boolean onlyGlobal) {
        return ResponseBuilder.iterable(obproxyParameterService.listObproxyClusterParameters(id, onlyGlobal));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "修改obproxy集群参数", description = "修改obproxy集群参数")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/setParameters", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> setObproxyClusterParameters(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "修改obproxy参数传参", required = true) @RequestBody
                List<@Valid ChangeObproxyParameterParam> body) {
        return ResponseBuilder.single(obproxyParameterService.changeObproxyClusterParameters(id, body));
    }

    @ApiOperation(summary = "删除obproxy集群参数", description = "删除obproxy集群参数")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/deleteParameters",
            produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> deleteObproxyClusterParameters(
            @Parameter(description = "删除obproxy参数传参", required = true) @RequestBody
                List<DeleteObproxyParameterParam> body,
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id) {
        return ResponseBuilder.single(obproxyParameterService.deleteObproxyClusterParameters(id, body));
    }

    /**
     * Lists parameter change history. All filters are optional and are parsed from the query
     * string: name, operator, and startTime and endTime as OffsetDateTime values.
     */
    @PagingApiOperation(summary = "获取obproxy参数修改历史", description = "获取obproxy参数修改历史")
    @GetMapping(value = "/obproxy/clusters/{id:[\\d]+}/parameters/history", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ', #id)")
    public IterableResponse<ObproxyClusterParameterChange> getObproxyClusterParameterChanges(
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Sort.Direction.DESC) Pageable page,
            @Parameter(description = "参数名") @Valid @RequestParam(value = "name", required = false) String name,
            @Parameter(description = "操作人") @Valid @RequestParam(value = "operator", required = false) String operator,
            @Parameter(description = "起始时间") @Valid @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @Parameter(description = "结束时间") @Valid @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id) {
        // The service gets the cluster id plus the four filters as given, null when absent, and
        // its list is returned as one iterable rather than a page.
        List<ObproxyClusterParameterChange> parameterChanges =
                obproxyParameterService.listObproxyClusterParameterChanges(id, name, operator, startTime, endTime);
        return ResponseBuilder.iterable(parameterChanges);
    }

    @Published(since = "4.3.5")
    @ApiOperation(summary = "启动 OBProxy Server")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/servers/start", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> startObproxyServer(
            @Parameter(description = "OBProxy 集群 ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "启动 OBProxy Server 参数", required = true) @NotNull @Valid
            @RequestBody StartObproxyServerParam param) {
        return ResponseBuilder.single(obproxyOperationService.startObproxyServer(id, param));
    }

    /**
     * Stops the proxy servers listed in the body through a task, with the same null and validation
     * rules as start.
     */
    @Published(since = "4.3.5")
    @ApiOperation(summary = "停止 OBProxy Server")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/servers/stop", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> stopObproxyServer(
            @Parameter(description = "OBProxy 集群 ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "停止 OBProxy Server 参数", required = true) @NotNull @Valid
            @RequestBody StopObproxyServerParam param) {
        return ResponseBuilder.single(obproxyOperationService.stopObproxyServer(id, param));
    }

    /**
     * Restarts the listed servers. Whether the restart is hot or cold is read from the body's own
     * field, unlike the path-variable routes further down, which set it themselves.
     */
    @Published(since = "4.3.5")
    @ApiOperation(summary = "重启 OBProxy Server")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/servers/restart", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> restartObproxyServer(
            @Parameter(description = "OBProxy 集群 ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "重启 OBProxy Server 参数", required = true) @NotNull @Valid
            @RequestBody RestartObproxyServerParam param) {
        return ResponseBuilder.single(obproxyOperationService.restartObproxyServer(id, param));
    }

    /**
     * Deletes the listed proxy servers through a task. The body is required here, unlike the
     * path-variable delete further down, where it is optional.
     */
    @Published(since = "4.3.5")
    @ApiOperation(summary = "删除 OBProxy Server")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/servers/delete", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> deleteObproxyServer(
            @Parameter(description = "OBProxy 集群 ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "删除 OBProxy Server 参数", required = true) @NotNull @Valid
            @RequestBody DeleteObproxyServerParam param) {
        return ResponseBuilder.single(obproxyOperationService.deleteObproxyServer(id, param));
    }

    @Published(since = "4.3.5")
    @ApiOperation(summary = "升级 OBProxy Server")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/servers/upgrade", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> upgradeObproxyServer(
            @Parameter(description = "OBProxy 集群 ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "升级 OBProxy Server 参数", required = true) @Valid @RequestBody UpgradeObproxyServerParam param) {
        return ResponseBuilder.single(obproxyOperationService.upgradeObproxyServer(id, param));
    }

    /**
     * Pushes cluster parameters to the listed servers. The call goes to the parameter service
     * rather than the operation service.
     */
    @ApiOperation(summary = "刷新 OBProxy Server 参数")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/servers/refreshParameters",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> refreshObproxyServerParameters(
            @Parameter(description = "OBProxy 集群 ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "刷新 OBProxy Server 参数", required = true) @Valid @RequestBody RefreshObproxyServerParameterParam param) {
        return ResponseBuilder.single(obproxyParameterService.refreshObproxyServerParameter(id, param));
    }

    /**
     * Path-variable form of server restart. Spring splits the obproxyIds segment on commas, so
     * /obproxies/3,5/restart gives the list [3, 5]. The ids are moved into a
     * RestartObproxyServerParam and sent to the same service method as /servers/restart.
     */
    @Deprecated
    @Published(since = "3.1.2")
    @ApiOperation(summary = "重启obproxy", description = "重启obproxy")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/obproxies/{obproxyIds}/restart",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> restartObproxies(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "obproxy id列表", required = true) @PathVariable(value = "obproxyIds") List<Long> obproxyIds) {
        RestartObproxyServerParam param = new RestartObproxyServerParam();
        param.setObproxyServerIds(obproxyIds);
        // The hot flag is set to false so this route always asks for a normal restart; the
        // hot-restart route below sets true.
        param.setHotRestart(false);
        return ResponseBuilder.single(obproxyOperationService.restartObproxyServer(id, param));
    }

    /**
     * Body-based hot restart. Only the id list is read from HotRestartObproxyParam; the flag is
     * fixed to true below.
     */
    @Deprecated
    @ApiOperation(summary = "热重启obproxy", description = "热重启obproxy")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/obproxies/hotRestart",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> hotRestartObproxies(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "obproxy id列表", required = true) @NotNull @Valid @RequestBody
            HotRestartObproxyParam oldParam) {
        // Converts the body into the restart param the service takes: the ids are copied across
        // and hot restart is forced on.
        RestartObproxyServerParam param = new RestartObproxyServerParam();
        param.setObproxyServerIds(oldParam.getObproxyIds());
        param.setHotRestart(true);
        return ResponseBuilder.single(obproxyOperationService.restartObproxyServer(id, param));
    }

    /**
     * Body-based start. The ids from StartObproxyParam are copied into a StartObproxyServerParam,
     * and no other field is carried over.
     */
    @Deprecated
    @ApiOperation(summary = "启动obproxy", description = "启动obproxy")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/obproxies/start", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> startObproxies(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "obproxy id列表", required = true) @NotNull @Valid @RequestBody
            StartObproxyParam oldParam) {
        StartObproxyServerParam param = new StartObproxyServerParam();
        param.setObproxyServerIds(oldParam.getObproxyIds());
        return ResponseBuilder.single(obproxyOperationService.startObproxyServer(id, param));
    }

    /**
     * Body-based stop. It mirrors the start route, copying only the server ids into a
     * StopObproxyServerParam.
     */
    @Deprecated
    @ApiOperation(summary = "停止obproxy", description = "停止obproxy")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/obproxies/stop", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> stopObproxies(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "obproxy id列表", required = true) @NotNull @Valid @RequestBody
            StopObproxyParam oldParam) {
        StopObproxyServerParam param = new StopObproxyServerParam();
        param.setObproxyServerIds(oldParam.getObproxyIds());
        return ResponseBuilder.single(obproxyOperationService.stopObproxyServer(id, param));
    }

    /**
     * Path-variable delete. The ids come from the path, force from the query with a default of
     * false, and the body is optional.
     */
    @Deprecated
    @Published(since = "3.1.2")
    @ApiOperation(summary = "删除obproxy", description = "删除obproxy")
    @DeleteMapping(value = "/obproxy/clusters/{id:[\\d]+}/obproxies/{obproxyIds}",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> deleteObproxies(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "obproxy id列表", required = true) @PathVariable(value = "obproxyIds") List<Long> obproxyIds,
            @Parameter(description = "是否强制删除") @RequestParam(name = "force", required = false, defaultValue = "false") Boolean force,
            @Parameter(description = "删除 OBProxy Server 参数") @Valid @RequestBody(required = false) DeleteObproxyServerParam param) {
        // A missing body becomes an empty param so the ids and force can be set on it.
        if (param == null) {
            param = new DeleteObproxyServerParam();
        }
        // Path ids and query force overwrite any ids or force the body held. For example, a body
        // listing [7] sent to /obproxies/3,5 deletes servers 3 and 5.
        param.setObproxyServerIds(obproxyIds);
        param.setForce(force);
        return ResponseBuilder.single(obproxyOperationService.deleteObproxyServer(id, param));
    }


    /**
     * Path-variable upgrade. The target servers come from the path and the package choice comes
     * from the body.
     */
    @Deprecated
    @Published(since = "3.1.2")
    @ApiOperation(summary = "升级obproxy", description = "升级obproxy")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/obproxies/{obproxyIds}/upgrade",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> upgradeObproxies(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "obproxy id列表", required = true) @PathVariable(value = "obproxyIds") List<Long> obproxyIds,
            @Parameter(description = "升级obproxy的参数", required = true) @Valid @RequestBody UpgradeObproxyParam oldParam) {
        // Only the server ids, the short package name and the package operating system are copied.
        // Every other field of the new UpgradeObproxyServerParam keeps its default value.
        UpgradeObproxyServerParam param = new UpgradeObproxyServerParam();
        param.setObproxyServerIds(obproxyIds);
        param.setShortRpmName(oldParam.getShortRpmName());
        param.setPackageOperatingSystem(oldParam.getPackageOperatingSystem());
        return ResponseBuilder.single(obproxyOperationService.upgradeObproxyServer(id, param));
    }

    /**
     * Path-variable refresh. The ids are wrapped in a RefreshObproxyServerParameterParam and
     * passed to the same parameter-service call as /servers/refreshParameters.
     */
    @Deprecated
    @ApiOperation(summary = "更新obproxy参数", description = "更新obproxy参数")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/obproxies/{obproxyIds}/refreshParameters",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> refreshObproxiesParameters(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "obproxy id列表", required = true) @PathVariable(value = "obproxyIds") List<Long> obproxyIds) {
        RefreshObproxyServerParameterParam param = new RefreshObproxyServerParameterParam();
        param.setObproxyServerIds(obproxyIds);
        return ResponseBuilder.single(obproxyParameterService.refreshObproxyServerParameter(id, param));
    }

    /**
     * Exports the cluster's LB instance config as a downloadable resource, and needs only read
     * permission on the cluster.
     */
    @ApiOperation(summary = "导出集群lb实例信息", description = "访问权限：'OBPROXY:*:READ'")
    @PostMapping("/obproxy/clusters/{id:[\\d]+}/lb/instance/export")
    @PreAuthorize("hasPermit('OBPROXY:READ', #id)")
    public ResponseEntity<Resource> exportLbInstanceConfig(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id) {
        Resource resource = obproxyLbService.exportLbInstanceConfig(id);
        // Sent as application/octet-stream with Content-Disposition set to attachment. The header
        // names no file, so the file name is left to the client.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header("Content-Disposition", "attachment")
                .body(resource);
    }

    /**
     * The path id feeds only the permission expression. Parsing depends on the uploaded multipart
     * part named file, and the parsed instances come back as an iterable.
     */
    @ApiOperation(summary = "解析文件获得lb实例信息", description = "访问权限：'OBPROXY:*:READ'")
    @PostMapping("/obproxy/clusters/{id:[\\d]+}/lb/instance/parseFile")
    @PreAuthorize("hasPermit('OBPROXY:READ', #id)")
    public IterableResponse<LBInstance> parseLbInstanceConfigFile(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @RequestPart("file") MultipartFile file) {
        return ResponseBuilder.iterable(obproxyLbService.parseLbInstanceConfigFile(file));
    }

    /**
     * Takes over existing proxy processes into the cluster through a task. The body is validated
     * before any password handling.
     */
    @ApiOperation(summary = "接管obproxies", description = "批量接管obproxies")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/takeOver", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> takeOverObproxies(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "接管obproxy的参数", required = true) @Valid @RequestBody ObproxyTakeOverParam param) {
        // Each host's proxysys password is decrypted in place, one host at a time, so the service
        // gets plain passwords for every host it connects to.
        param.getHosts().forEach(h -> decryptAndSetIfNeeded(h.getProxysysPasswd(), h::setProxysysPasswd));
        return ResponseBuilder.single(obproxyOperationService.takeOverObproxies(id, param));
    }

    @ApiOperation(summary = "查询接管obproxy预检查信息", description = "查询接管obproxy预检查信息")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/takeOverPreCheck",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ', #id)")
    @AuditIgnore
    public IterableResponse<ObproxyHostPrecheckInfo> takeOverPreCheck(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable Long id,
            @Parameter(description = "接管obproxy预检查参数", required = true) @RequestBody
                    ObproxyTakeOverPreCheckParam param) {
        // Decrypts each host's proxysys password in place, as the take-over handler does, so the
        // check connects with the same credentials the real take-over would use.
        param.getHostInfoList().forEach(h -> decryptAndSetIfNeeded(h.getProxysysPasswd(), h::setProxysysPasswd));
        return ResponseBuilder.iterable(obproxyOperationService.takeOverPreCheck(id, param));
    }

    /**
     * Checks whether the proxyro password can reach the OB clusters before a proxy cluster exists.
     * Because of that, the permission check has no resource id, and the call is excluded from
     * audit.
     */
    @ApiOperation(summary = "创建Obproxy时检查ObLinks", description = "创建Obproxy前检查Proxyro密码能否连接OB集群")
    @PostMapping(value = "/obproxy/clusters/checkObLinks", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ')")
    @AuditIgnore
    public SuccessResponse<CheckObLinkResult<ClusterInfo>> checkObLinksWhenCreate(
            @Parameter(description = "检查ObLink参数", required = true) @RequestBody CheckObLinkParam param) {
        // The proxyro password is decrypted in place before the check, as in the create endpoint.
        decryptAndSetIfNeeded(param.getProxyroPassword(), param::setProxyroPassword);
        return ResponseBuilder.single(obproxyOperationService.checkObLinksWhenCreate(param));
    }

    /**
     * Same check made from an existing cluster's side. The cluster id goes both to the permission
     * check and to the service.
     */
    @ApiOperation(summary = "Obproxy视角检查ObLink", description = "Obproxy视角检查ObLink，用于ObProxy界面添加Ob关联")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/checkObLinks", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ', #id)")
    @AuditIgnore
    public SuccessResponse<CheckObLinkResult<ClusterInfo>> checkObLinksForObproxy(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "检查ObLink参数", required = true) @RequestBody CheckObLinkParam param) {
        // Decrypts the proxyro password in place so the check uses plain text.
        decryptAndSetIfNeeded(param.getProxyroPassword(), param::setProxyroPassword);
        return ResponseBuilder.single(obproxyOperationService.checkObLinkForObproxy(id, param));
    }

    /**
     * Returns the OB clusters or proxy clusters that share this cluster's proxyro account. It is
     * read-only, and the result comes back as one item.
     */
    @ApiOperation(summary = "获取Proxyro账户关联的资源(OB集群或ObProxy集群)",
            description = "获取Proxyro账户关联的资源(OB集群或ObProxy集群)")
    @GetMapping(value = "/obproxy/clusters/{id:[\\d]+}/relations",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ', #id)")
    public SuccessResponse<ProxyroRelationResource> getProxyroRelations(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(name = "id") Long id) {
        return ResponseBuilder.single(obproxyOperationService.getProxyroRelations(id));
    }

    /**
     * Changes the proxyro password through a task. The body is validated first, and the password
     * is then decrypted and checked before any service is called.
     */
    @ApiOperation(summary = "修改 OCP proxyro 密码", description = "修改ObProxy集群的 Proxyro密码，关联的其他OB集群和Obproxy集群的proxy密码会被一同修改")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/changeProxyroPassword",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> changeProxyroPassword(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "修改Proxyro密码参数") @Valid @RequestBody ChangeProxyroPasswordParam param) {
        // Unlike the other handlers, this helper also validates the decrypted password, and it is
        // given OB_TENANT_PASSWORD_INVALID as the error code for a password that fails that check.
        decryptObPasswdIfNeededThenValidateAndSet(param.getProxyroPassword(), param::setProxyroPassword,
                OB_TENANT_PASSWORD_INVALID);
        // The task comes from the multi-cluster service in multi-cluster mode, otherwise from the
        // local operation service.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.single(mcObProxyClusterOperationService.changeProxyroPassword(id, param));
        } else {
            return ResponseBuilder.single(obproxyOperationService.changeProxyroPassword(id, param));
        }
    }

    /**
     * Registers an LB service. The permission check has no resource id, and the password inside
     * the free-form config map is decrypted before the service sees it.
     */
    @ApiOperation(summary = "添加 lb 服务", description = "添加 lb 的服务信息")
    @PostMapping(value = "/obproxy/lb/service", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE')")
    public SuccessResponse<LBService> addLBService(
            @Parameter(description = "需要添加的 lb 服务的配置参数") @Valid @RequestBody LBServiceConfigParam param) {
        // The config map is the object the helper checks. The getter stringifies its passwd entry,
        // and the setter writes the result back under the same key, so the service reads the
        // decrypted value from the same map.
        decryptAndSetIfObjNotNullAndNeeded(param.getConfig(), c -> String.valueOf(c.get("passwd")),
                s -> param.getConfig().put("passwd", s));
        return ResponseBuilder.single(obproxyLbService.addLBService(param));
    }

    /**
     * Lists LB services. factoryName is optional and is passed as given, null when absent.
     */
    @ApiOperation(summary = "列出 lb 服务", description = "根据条件列出已经生效的 lb 服务")
    @GetMapping(value = "/obproxy/lb/service", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ')")
    public IterableResponse<LBService> listLBService(
            @Parameter(description = "服务工厂名，没有提供这列出所有服务") @RequestParam(value = "factoryName", required = false) String factoryName) {
        return ResponseBuilder.iterable(obproxyLbService.listLBService(factoryName));
    }

    /**
     * Updates an LB service by id and handles the password like the add endpoint. The permission
     * check carries no resource id.
     */
    @ApiOperation(summary = "修改 lb 服务", description = "修改 lb 的服务信息")
    @PatchMapping(value = "/obproxy/lb/service/{id:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE')")
    public SuccessResponse<LBService> updateLBService(
            @Parameter(description = "服务 id") @PathVariable(name = "id") Long id,
            @Parameter(description = "lb 服务的配置参数") @Valid @RequestBody LBServiceConfigParam param) {
        // Same in-place decryption of the config map's passwd entry as when adding a service.
        decryptAndSetIfObjNotNullAndNeeded(param.getConfig(), c -> String.valueOf(c.get("passwd")),
                s -> param.getConfig().put("passwd", s));
        return ResponseBuilder.single(obproxyLbService.updateLBService(id, param));
    }

    @ApiOperation(summary = "添加 lb 实例", description = "添加 lb 实例")
    @PostMapping(value = "/obproxy/{clusterId:[\\d]+}/lb/instance", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #clusterId)")
    public SuccessResponse<TaskInstance> addLBInstance(
            @Parameter(description = "所属集群的 id") @PathVariable(name = "clusterId") Long clusterId,
            @Parameter(description = "实例配置") @RequestBody LBInstanceConfigParam param) {
        // Decrypts the passwd entry in the instance config map in place before the instance and
        // its resources are created.
        decryptAndSetIfObjNotNullAndNeeded(param.getConfig(), c -> String.valueOf(c.get("passwd")),
                s -> param.getConfig().put("passwd", s));
        return ResponseBuilder.single(obproxyLbService.addLBInstanceAndAddResources(clusterId, param));
    }

    /**
     * The cluster id is used only by the permission expression. The service is keyed by the
     * instance id alone, and the updated instance comes back directly rather than as a task.
     */
    @ApiOperation(summary = "修改 lb 实例", description = "修改 lb 实例")
    @PatchMapping(value = "/obproxy/{clusterId:[\\d]+}/lb/instance/{id:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #clusterId)")
    public SuccessResponse<LBInstance> updateLBInstance(
            @Parameter(description = "实例 id") @PathVariable(name = "id") Long id,
            @Parameter(description = "集群 id") @PathVariable(name = "clusterId") Long clusterId,
            @Parameter(description = "实例配置") @RequestBody LBInstanceConfigParam param) {
        // Decrypts the config map's passwd entry in place, as when adding an instance.
        decryptAndSetIfObjNotNullAndNeeded(param.getConfig(), c -> String.valueOf(c.get("passwd")),
                s -> param.getConfig().put("passwd", s));
        return ResponseBuilder.single(obproxyLbService.updateLBInstance(id, param));
    }

    /**
     * skipException defaults to false. Passing true asks the service to go ahead with the delete
     * despite LB service errors; the cluster id serves only the permission check.
     */
    @ApiOperation(summary = "删除 lb 实例", description = "删除 lb 实例")
    @DeleteMapping(value = "/obproxy/{clusterId:[\\d]+}/lb/instance/{id:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #clusterId)")
    public NoDataResponse deleteLBInstance(
            @Parameter(description = "实例 id") @PathVariable(name = "id") Long id,
            @Parameter(description = "集群 id") @PathVariable(name = "clusterId") Long clusterId,
            @Parameter(description = "是否强制删除，强制删除会不顾 lb 服务的异常，情况 ocp 所记录的对象及其子对象的状态")
            @RequestParam(name = "skipException", defaultValue = "false", required = false) boolean skipException) {
        obproxyLbService.deleteLBInstance(id, skipException);
        return ResponseBuilder.noData();
    }

    /**
     * Lists the LB instances that belong to the cluster in the path.
     */
    @ApiOperation(summary = "列出 lb 实例", description = "列举某个 obproxy 集群下的 lb 实例")
    @GetMapping("/obproxy/{clusterId:[\\d]+}/lb/instance")
    @PreAuthorize("hasPermit('OBPROXY:READ', #clusterId)")
    public IterableResponse<LBInstance> listLBInstance(
            @Parameter(description = "所属集群 id") @PathVariable(name = "clusterId") Long clusterId) {
        return ResponseBuilder.iterable(obproxyLbService.listLBInstance(clusterId));
    }

    /**
     * Takes servers out of load balancing by clearing their weights. It runs through the LB
     * service directly, returns no task and gives an empty response when done.
     */
    @ApiOperation(summary = "下线 OBProxy Server", description = "下线 OBProxy Server，使得负载均衡不将流量导入")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/servers/offline", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public NoDataResponse offlineObproxyServers(
            @Parameter(description = "OBProxy 集群 ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "下线 OBProxy Server 参数", required = true) @Valid @RequestBody
                    OfflineObproxyServerParam param) {
        // Only the server ids from the body are used, and they are scoped by the path cluster id.
        obproxyLbService.clearObproxiesWeight(id, param.getObproxyServerIds());
        return ResponseBuilder.noData();
    }

    /**
     * Puts servers back into load balancing by restoring their weights, the reverse of the offline
     * endpoint, also with no task.
     */
    @ApiOperation(summary = "上线 OBProxy Server")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/servers/online", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public NoDataResponse onlineObproxyServers(
            @Parameter(description = "OBProxy 集群 ID", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "上线 OBProxy Server 参数", required = true) @Valid @RequestBody
                    OnlineObproxyServerParam param) {
        // Restores weights for the listed servers of this cluster.
        obproxyLbService.restoreObproxiesWeight(id, param.getObproxyServerIds());
        return ResponseBuilder.noData();
    }

    /**
     * Path-variable form of offline. The comma-separated ids in the path become the list passed to
     * the same weight-clearing call.
     */
    @Deprecated
    @ApiOperation(summary = "下线obproxy", description = "下线obproxy，使得负载均衡不将流量导入")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/obproxies/{obproxyIds}/offline",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public NoDataResponse offlineObproxies(
            @Parameter(description = "集群id") @PathVariable(value = "id") Long id,
            @Parameter(description = "obproxy id列表", required = true) @PathVariable(
                    value = "obproxyIds") List<Long> obproxyIds) {
        obproxyLbService.clearObproxiesWeight(id, obproxyIds);
        return ResponseBuilder.noData();
    }

    /**
     * Path-variable form of online. The ids come from the path and go to the same weight-restoring
     * call.
     */
    @Deprecated
    @ApiOperation(summary = "上线obproxy", description = "上线obproxy")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/obproxies/{obproxyIds}/online",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public NoDataResponse onlineObproxies(
            @Parameter(description = "集群id") @PathVariable(value = "id") Long id,
            @Parameter(description = "obproxy id列表", required = true) @PathVariable(
                    value = "obproxyIds") List<Long> obproxyIds) {
        obproxyLbService.restoreObproxiesWeight(id, obproxyIds);
        return ResponseBuilder.noData();
    }

    /**
     * Lists load balance apps across all clusters. The permission check carries no resource id.
     */
    @ApiOperation(summary = "获取所有obproxy负载均衡应用配置列表", description = "获取所有obproxy负载均衡应用配置列表")
    @GetMapping(value = "/obproxy/loadBalanceApps", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ')")
    public IterableResponse<ObproxyLoadBalanceApp> listAllObproxyLoadBalanceApp() {
        return ResponseBuilder.iterable(obproxyLoadBalanceService.listAllLoadBalanceApps());
    }

    /**
     * Lists the load balance apps of one cluster.
     */
    @ApiOperation(summary = "获取obproxy集群的负载均衡应用配置列表", description = "获取obproxy集群的负载均衡应用配置列表")
    @GetMapping(value = "/obproxy/clusters/{id:[\\d]+}/loadBalanceApps", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ', #id)")
    public IterableResponse<ObproxyLoadBalanceApp> listObproxyLoadBalanceApp(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id) {
        return ResponseBuilder.iterable(obproxyLoadBalanceService.listLoadBalanceApps(id));
    }

    /**
     * Creates a load balance app under the cluster and returns the created app rather than a task.
     */
    @ApiOperation(summary = "创建obproxy集群的负载均衡应用配置", description = "创建obproxy集群的负载均衡应用配置")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/loadBalanceApps", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<ObproxyLoadBalanceApp> createObproxyLoadBalanceApp(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "创建obproxy集群负载均衡配置传参", required = true) @Valid @RequestBody
                    CreateLoadBalanceAppParam param) {
        return ResponseBuilder.single(obproxyLoadBalanceService.createLoadBalanceApp(id, param));
    }

    /**
     * The service gets only the app id and the body. The cluster id in the path serves the
     * permission check and is not used to scope the update.
     */
    @ApiOperation(summary = "修改obproxy集群的负载均衡应用配置", description = "修改obproxy集群的负载均衡应用配置")
    @PutMapping(value = "/obproxy/clusters/{id:[\\d]+}/loadBalanceApps/{loadBalanceAppId:[\\d]+}",
            produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<ObproxyLoadBalanceApp> updateObproxyLoadBalanceApp(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "负载均衡配置id", required = true) @PathVariable(value = "loadBalanceAppId") Long loadBalanceAppId,
            @Parameter(description = "修改obproxy集群负载均衡配置传参", required = true) @Valid @RequestBody
                    UpdateLoadBalanceAppParam param) {
        return ResponseBuilder.single(obproxyLoadBalanceService.updateLoadBalanceApp(loadBalanceAppId, param));
    }

    /**
     * Deletes the app by its id alone. As with update, the cluster id only gates permission.
     */
    @ApiOperation(summary = "删除obproxy集群的负载均衡应用配置", description = "删除obproxy集群的负载均衡应用配置")
    @DeleteMapping(value = "/obproxy/clusters/{id:[\\d]+}/loadBalanceApps/{loadBalanceAppId:[\\d]+}")
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public NoDataResponse deleteObproxyLoadBalanceApp(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "负载均衡配置id", required = true) @PathVariable(value = "loadBalanceAppId") Long loadBalanceAppId) {
        obproxyLoadBalanceService.deleteLoadBalanceApp(loadBalanceAppId);
        return ResponseBuilder.noData();
    }

    @GetMapping(value = "/obproxy/loadBalanceInfo", produces = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public SuccessResponse<LoadBalanceAppInfo> getClientSideLoadBalanceInfo(ServletWebRequest request,
            @Parameter(required = true) String appName) {
        return ResponseBuilder.single(obproxyLoadBalanceService.getClientSideLoadBalanceInfo(request, appName));
    }

    /**
     * Hidden from the API docs, limited to internal calls and excluded from audit. It updates the
     * proxyro password held locally for the ODP client.
     */
    @Hidden
    @PostMapping(value = "/odp/client/updateLocalOdpProxyroPasswd", produces = MediaType.APPLICATION_JSON_VALUE)
    @InternalApi
    @AuditIgnore
    public UpdateProxyroPasswdResult updateLocalOdpProxyroPasswd(
            @RequestBody @Valid UpdateProxyroPasswdParam param) {
        // The service result is returned as is, not wrapped by ResponseBuilder, so the response
        // body is the result object itself.
        return odpClientOperationService.updateLocalProxyroPasswd(param);
    }

    /**
     * Binds or unbinds tags on the cluster according to each request in the list. The updated
     * cluster is returned.
     */
    @ApiOperation(summary = "为Proxy集群绑定/解绑指定标签集合", description = "为Proxy集群绑定/解绑指定标签集合，访问权限：'OBPROXY', #id, 'UPDATE'")
    @PostMapping("/obproxy/clusters/{id:[\\d]+}/tagResource")
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<ObproxyCluster> tagResource(
            @Parameter(description = "obproxy cluster id") @PathVariable Long id,
            @Parameter(description = "标签关系集合") @RequestBody List<ResourceTagRequest> requests) {
        ObproxyCluster obproxyCluster = obproxyService.tagResource(id, requests);
        return ResponseBuilder.single(obproxyCluster);
    }

    @ApiOperation(summary = "新增OBProxy绑核配置", description = "新增OB Proxy绑核配置，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/cpuCoreBindConfig", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> createObProxyCpuCoreBindConfig(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "绑核配置参数") @RequestBody BindCpuCoreRequest bindCpuCoreRequest) {
        return ResponseBuilder.single(cpuCoreBindService.createObProxyCpuCoreBindConfig(id, bindCpuCoreRequest));
    }

    /**
     * Changes the binding config through a task. The body is validated first.
     */
    @ApiOperation(summary = "修改OBProxy绑核配置", description = "修改OB Proxy绑核配置，访问权限：CLUSTER:#id:UPDATE")
    @PatchMapping(value = "/obproxy/clusters/{id:[\\d]+}/cpuCoreBindConfig", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public SuccessResponse<TaskInstance> modifyObProxyCpuCoreBindConfig(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "绑核配置参数") @Valid @RequestBody BindCpuCoreRequest bindCpuCoreRequest) {
        return ResponseBuilder.single(cpuCoreBindService.modifyObProxyCpuCoreBindConfig(id, bindCpuCoreRequest));
    }

    /**
     * Returns the cluster's current binding config.
     */
    @ApiOperation(summary = "查看OBProxy绑核配置", description = "查看OB Proxy绑核配置，访问权限：CLUSTER:#id:READ")
    @GetMapping(value = "/obproxy/clusters/{id:[\\d]+}/cpuCoreBindConfig", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ', #id)")
    public SuccessResponse<BindCpuCoreConfigInfo> getObProxyCpuCoreBindConfig(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id) {
        return ResponseBuilder.single(cpuCoreBindService.getObProxyCpuCoreBindConfig(id));
    }

    /**
     * Lists the binding state of each proxy server in the cluster.
     */
    @ApiOperation(summary = "查看OBProxy Server绑核状态列表", description = "查看OBProxy Server绑核状态列表，访问权限：CLUSTER:#id:READ")
    @GetMapping(value = "/obproxy/clusters/{id:[\\d]+}/serverBindCoreState", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ', #id)")
    public IterableResponse<ServerBindCoreState> getObProxyServerBindCoreState(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id) {
        return ResponseBuilder.iterable(cpuCoreBindService.getObProxyServerBindCoreState(id));
    }

    /**
     * Switches binding on or off for a set of servers. The service returns nothing, so no task is
     * produced and the response is empty.
     */
    @ApiOperation(summary = "批量开启/关闭 ObProxy Server绑核", description = "批量开启/关闭 ObServer绑核，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/servers/batchSwitchBindCoreState",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public NoDataResponse batchSwitchBindCoreState(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "绑核配置参数") @Valid @RequestBody SwitchBindCoreStateRequest switchBindCoreStateRequest) {
        cpuCoreBindService.batchSwitchBindCoreState(id, switchBindCoreStateRequest);
        return ResponseBuilder.noData();
    }

    /**
     * Locks the cluster's state. It runs synchronously with no task returned.
     */
    @ApiOperation(summary = "锁定Proxy集群状态", description = "锁定Proxy集群状态，访问权限：'OBPROXY', #id, 'UPDATE'")
    @PostMapping("/obproxy/clusters/{id:[\\d]+}/lock")
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public NoDataResponse lock(
            @Parameter(description = "obproxy cluster id") @PathVariable Long id) {
        obproxyService.lockObproxyCluster(id);
        return ResponseBuilder.noData();
    }

    /**
     * Releases the lock set by the lock endpoint, also synchronously.
     */
    @ApiOperation(summary = "解除锁定Proxy集群状态", description = "解除锁定Proxy集群状态，访问权限：'OBPROXY', #id, 'UPDATE'")
    @PostMapping("/obproxy/clusters/{id:[\\d]+}/unlock")
    @PreAuthorize("hasPermit('OBPROXY:UPDATE', #id)")
    public NoDataResponse unlock(
            @Parameter(description = "obproxy cluster id") @PathVariable Long id) {
        obproxyService.unlockObproxyCluster(id);
        return ResponseBuilder.noData();
    }

    /**
     * Lists binlog instances found by this proxy cluster's id.
     */
    @ApiOperation(summary = "查询与OBProxy集群相关的Binlog服务信息", description = "查询与OBProxy集群相关的Binlog服务信息，访问权限：'OBPROXY', #id, 'READ'")
    @GetMapping("/obproxy/clusters/{id:[\\d]+}/binlogService")
    @PreAuthorize("hasPermit('OBPROXY:READ', #id)")
    public IterableResponse<BinlogInstance> listObproxyClusterRelatedBinlogService(
            @Parameter(description = "obproxy cluster id") @PathVariable Long id) {
        return ResponseBuilder.iterable(binlogInstanceService.listBinlogInstancesByObproxyClusterId(id));
    }

    /**
     * The query parameter name is read into nameLike for the template search. The default page is
     * Integer.MAX_VALUE in size, newest id first, so with no paging parameters every match comes
     * back on one page.
     */
    @ApiOperation(summary = "获取 OBProxy 集群参数模板列表")
    @GetMapping(value = "/obproxy/clusters/parameterTemplates", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ')")
    public PaginatedResponse<ObproxyParameterTemplate> listObproxyParameterTemplates(
            @Parameter(description = "模板名") @Valid @RequestParam(value = "name", required = false) String nameLike,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "id", direction = Sort.Direction.DESC) Pageable pageable) {
        // Only the name filter goes into the request object; paging travels as a separate
        // argument.
        QueryObproxyParameterTemplateRequest request = QueryObproxyParameterTemplateRequest.builder()
                .nameLike(nameLike)
                .build();
        return ResponseBuilder.paginated(obproxyParameterService.listObproxyParameterTemplates(request, pageable));
    }

    /**
     * Template ids are their own id space, so the permission check carries no resource id, unlike
     * the cluster-scoped endpoints.
     */
    @ApiOperation(summary = "获取 OBProxy 集群参数模板")
    @GetMapping(value = "/obproxy/clusters/parameterTemplates/{id:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ')")
    public SuccessResponse<ObproxyParameterTemplate> getObproxyParameterTemplate(
            @Parameter(description = "模板ID", required = true) @PathVariable("id") Long templateId) {
        return ResponseBuilder.single(obproxyParameterService.getObproxyParameterTemplate(templateId));
    }

    /**
     * Creates a template from a validated body and returns the stored template.
     */
    @ApiOperation(summary = "创建 OBProxy 集群参数模板")
    @PostMapping(value = "/obproxy/clusters/parameterTemplates", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE')")
    public SuccessResponse<ObproxyParameterTemplate> createObproxyParameterTemplate(
            @Parameter(description = "创建 OBProxy 集群参数模板传参", required = true) @Valid @RequestBody
                ObproxyParameterTemplateRequest request) {
        return ResponseBuilder.single(obproxyParameterService.createObproxyParameterTemplate(request));
    }

    /**
     * Replaces the template with the given id using the validated body, which has the same type as
     * the create body.
     */
    @ApiOperation(summary = "修改 OBProxy 集群参数模板")
    @PutMapping(value = "/obproxy/clusters/parameterTemplates/{id:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:UPDATE')")
    public SuccessResponse<ObproxyParameterTemplate> updateObproxyParameterTemplate(
            @Parameter(description = "模板ID", required = true) @PathVariable("id") Long templateId,
            @Parameter(description = "修改 OBProxy 集群参数模板传参", required = true) @Valid @RequestBody
                ObproxyParameterTemplateRequest request) {
        return ResponseBuilder.single(obproxyParameterService.updateObproxyParameterTemplate(templateId, request));
    }

    /**
     * Deletes the template with the given id and gives an empty response.
     */
    @ApiOperation(summary = "删除 OBProxy 集群参数模板")
    @DeleteMapping("/obproxy/clusters/parameterTemplates/{id:[\\d]+}")
    @PreAuthorize("hasPermit('OBPROXY:UPDATE')")
    public NoDataResponse deleteObproxyParameterTemplate(
            @Parameter(description = "模板ID", required = true) @PathVariable("id") Long templateId) {
        obproxyParameterService.deleteObproxyParameterTemplate(templateId);
        return ResponseBuilder.noData();
    }

    /**
     * Exports a template as a binary attachment with no file name in the header. It needs update
     * permission even though it changes nothing.
     */
    @ApiOperation(summary = "导出 OBProxy 集群参数模版")
    @PostMapping("/obproxy/clusters/parameterTemplates/{id:[\\d]+}/export")
    @PreAuthorize("hasPermit('OBPROXY:UPDATE')")
    public ResponseEntity<Resource> exportObproxyParameterTemplate(
            @Parameter(description = "模板ID", required = true) @PathVariable("id") Long templateId) {
        Resource resource = obproxyParameterService.exportObproxyParameterTemplate(templateId);
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("application/octet-stream"))
                .header("Content-Disposition", "attachment")
                .body(resource);
    }

    /**
     * Parses an uploaded template file, the multipart part named file, into a template object and
     * returns it. Whether anything is stored is left to the service.
     */
    @ApiOperation(summary = "解析 OBProxy 集群参数模版 yaml 文件")
    @PostMapping("/obproxy/clusters/parameterTemplates/parseFile")
    @PreAuthorize("hasPermit('OBPROXY:UPDATE')")
    public SuccessResponse<ObproxyParameterTemplate> parseObproxyParameterTemplateFile(
            @RequestPart("file") MultipartFile file) {
        return ResponseBuilder.single(obproxyParameterService.parseObproxyParameterTemplateFile(file));
    }

    /**
     * Turns on SSL through a task. The gate is the certificate update permission, and the cluster
     * id is not part of that check.
     */
    @ApiOperation(summary = "开启OBPROXY集群SSL认证", description = "开启OBPROXY集群SSL认证，访问权限：OBPROXY:UPDATE")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/enableSSL",
            produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CERTIFICATE:UPDATE')")
    public SuccessResponse<TaskInstance> enableSSL(
            @Parameter(description = "OBPROXY集群唯一标识符", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "开启OBPROXY集群SSL认证参数", required = true) @Valid @RequestBody EnableObproxySSLParam param) {
        return ResponseBuilder.single(obproxyOperationService.enableSSL(id, param));
    }

    /**
     * Replaces the SSL certificates through a task. It takes the same EnableObproxySSLParam as the
     * enable endpoint and the same certificate permission.
     */
    @ApiOperation(summary = "更新OBPROXY集群SSL证书", description = "更新OBPROXY集群SSL证书，访问权限：OBPROXY:UPDATE")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/updateSSLCertificates",
            produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CERTIFICATE:UPDATE')")
    public SuccessResponse<TaskInstance> updateSSLCertificates(
            @Parameter(description = "OBPROXY集群唯一标识符", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "开启OBPROXY集群SSL认证参数", required = true) @Valid @RequestBody EnableObproxySSLParam param) {
        return ResponseBuilder.single(obproxyOperationService.updateSSLCertificates(id, param));
    }

    /**
     * Turns SSL off through a task. There is no body; only the cluster id is passed.
     */
    @ApiOperation(summary = "关闭OBPROXY集群SSL认证", description = "关闭OBPROXY集群SSL认证，访问权限：OBPROXY:UPDATE")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/disableSSL")
    @PreAuthorize("hasPermit('CERTIFICATE:UPDATE')")
    public SuccessResponse<TaskInstance> disableSSL(
            @Parameter(description = "OBPROXY集群唯一标识符", required = true) @PathVariable(value = "id") Long id) {
        return ResponseBuilder.single(obproxyOperationService.disableSSL(id));
    }

    /**
     * Produces text/event-stream and returns the service's Flux as is, so each ServerSentEvent is
     * sent to the client when emitted. The path segment id is bound to clusterId, access needs the
     * assistant permission, and the call is excluded from audit.
     */
    @AuditIgnore
    @ApiOperation(summary = "智能解读ObProxy集群异常状态", description = "智能解读ObProxy集群异常状态，访问权限：ASSISTANT:UPDATE")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/status/analyze", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @PreAuthorize("hasPermit('ASSISTANT:UPDATE')")
    public Flux<ServerSentEvent<String>> analyzeAbnormalStatus(
            @Parameter(description = "集群ID", required = true) @PathVariable(value = "id") Long clusterId,
            @Parameter(description = "Obproxy集群异常状态智能解读参数") @RequestBody ObProxyStatusAnalyzeParam param) {
        return obproxyService.analyzeObProxyClusterStatus(clusterId, param);
    }

    /**
     * Read-only check before move-out. It takes the same validated ObproxyMoveOutParam as the
     * move-out operation, needs only read permission and is excluded from audit.
     */
    @ApiOperation(summary = "迁出obproxy集群预检查")
    @PostMapping(value = "/obproxy/clusters/{id:[\\d]+}/moveOutPreCheck",
            produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('OBPROXY:READ', #id)")
    @AuditIgnore
    public SuccessResponse<PreCheckResponse> moveOutObproxyClusterPreCheck(
            @Parameter(description = "obproxy集群id", required = true) @PathVariable(value = "id") Long id,
            @Parameter(description = "迁出obproxy集群的参数", required = true) @Valid @RequestBody ObproxyMoveOutParam param) {
        // This service call takes the param first and the cluster id second, the reverse of the
        // argument order used elsewhere in this class.
        return ResponseBuilder.single(preCheckService.moveOutObproxyClusterPreCheck(param, id));
    }
}
