/*
 * Exposes HTTP endpoints for OB clusters covering creation, takeover, lifecycle, upgrade, standby
 * switching, arbitration, CPU binding, SSL, licensing, JVM dependency services and object-storage
 * credentials. Each handler adapts a bound request to one injected service call. It binds the path
 * id, query parameters and JSON body, sometimes rewrites password fields of that body in place
 * through SensitiveDataUtils, then calls a service and wraps the return value with
 * ResponseBuilder. Upgrade and standby handlers choose at run time between the multi-cluster
 * service and the local operation service. Handlers share only the injected services, so no call
 * order among them is required.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.binlog.BinlogObCompatibilityService;
import com.veldevel.ocp.binlog.model.BinlogObCompatibilityCheckResult;
import com.veldevel.ocp.binlog.request.CheckBinlogCompatibilityRequest;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkParam;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.openapi.Dedicated;
import com.veldevel.ocp.core.openapi.DedicatedTo;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.core.security.authorization.InnerEvaluate;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperationService;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;
import com.veldevel.ocp.obops.cluster.JvmEnvService;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.model.CheckServerResourceResult;
import com.veldevel.ocp.obops.cluster.model.ClusterAlarmSummaries;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.model.ObLicenseInfo;
import com.veldevel.ocp.obops.cluster.model.OcpMetaCluster;
import com.veldevel.ocp.obops.cluster.model.TakeOverClusterPreCheckResult;
import com.veldevel.ocp.obops.cluster.model.WithRemote;
import com.veldevel.ocp.obops.cluster.param.AddArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.BatchAddArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.BatchRemoveArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.BatchReplaceArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.ChangeObPasswordParam;
import com.veldevel.ocp.obops.cluster.param.ChangeObjectStorageCredentialParam;
import com.veldevel.ocp.obops.cluster.param.CheckServerResourceParam;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.DeleteObClusterRequest;
import com.veldevel.ocp.obops.cluster.param.EnableObSSLParam;
import com.veldevel.ocp.obops.cluster.param.JvmEnvConfigParam;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.cluster.param.MoveOutClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObClusterStatusAnalyzeParam;
import com.veldevel.ocp.obops.cluster.param.ReplaceArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.RestartClusterParam;
import com.veldevel.ocp.obops.cluster.param.StartClusterRequest;
import com.veldevel.ocp.obops.cluster.param.StopClusterRequest;
import com.veldevel.ocp.obops.cluster.param.SwitchClusterCGroupParam;
import com.veldevel.ocp.obops.cluster.param.TakeOverClusterParam;
import com.veldevel.ocp.obops.cluster.param.TakeOverClusterPreCheckParam;
import com.veldevel.ocp.obops.cluster.param.TransferToDistributedParam;
import com.veldevel.ocp.obops.cluster.param.ValidatePerformanceParamsParam;
import com.veldevel.ocp.obops.common.model.Charset;
import com.veldevel.ocp.obops.common.model.ClusterPerformanceConfig;
import com.veldevel.ocp.obops.common.model.ObClusterPreCheckResult;
import com.veldevel.ocp.obops.common.model.UpgradePath;
import com.veldevel.ocp.obops.common.param.DisconnectStandbyClusterParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.obops.diag.ObDiagnoseService;
import com.veldevel.ocp.obops.diag.model.ClusterConnectResult;
import com.veldevel.ocp.obops.internal.cluster.ClusterCharsetServiceImpl;
import com.veldevel.ocp.obops.internal.cluster.ClusterOperationServiceImpl;
import com.veldevel.ocp.obops.parameter.ClusterParameterTemplateService;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;
import com.veldevel.ocp.service.bindcpucore.model.BindCpuCoreConfigInfo;
import com.veldevel.ocp.service.bindcpucore.model.ObBindCpuCoreRequest;
import com.veldevel.ocp.service.bindcpucore.model.ServerBindCoreState;
import com.veldevel.ocp.service.bindcpucore.model.SwitchBindCoreStateRequest;
import com.veldevel.ocp.service.bindcpucore.service.CpuCoreBindService;
import com.veldevel.ocp.service.common.OpsRestrict;
import com.veldevel.ocp.service.precheck.PreCheckService;
import com.veldevel.ocp.service.precheck.model.PreCheckResponse;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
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
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Flux;

/**
 * Every route below is prefixed with /api/v2, so "/ob/clusters/{id}/start" with id 7 is served at
 * /api/v2/ob/clusters/7/start.
 */
@Slf4j
@Validated
@RestController
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Cluster", description = "OceanBase 集群管理")
@AuditResource(eventType = EventType.OB_CLUSTER_MANAGEMENT, resourceType = ResourceType.OB_CLUSTER)
public class ObClusterController {

    /**
     * Read-side service: list and view queries, alarm summaries, performance config, tagging,
     * status updates, meta-cluster marking and the status-analysis stream all go through it.
     */
    @Autowired
    private ClusterService clusterService;

    /**
     * Used only by syncCluster.
     */
    @Autowired
    private ClusterSyncService clusterSyncService;

    /**
     * Injected as the concrete implementation class rather than an interface. It handles most
     * mutating operations and checks here, and it is the fallback branch whenever the
     * multi-cluster branch is not taken.
     */
    @Autowired
    private ClusterOperationServiceImpl clusterOperationService;

    /**
     * Used only by listCharsets.
     */
    @Autowired
    private ClusterCharsetServiceImpl clusterCharsetService;

    /**
     * Optional bean: with required=false the field stays null when the context has no such bean.
     * Every use below has ocpClusterProperty.isMultiClusterModeEnabled() on the left of &&, so
     * short-circuiting leaves this field untouched while that mode is off.
     */
    @Autowired(required = false)
    private McObClusterOperationService mcObClusterOperationService;

    /**
     * Only its multi-cluster flag is read, as the first test of each branch between multi-cluster
     * and local handling.
     */
    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    /**
     * Backs the CPU core binding endpoints: create, modify and read of the config, the per-server
     * state list and the batch switch.
     */
    @Autowired
    private CpuCoreBindService cpuCoreBindService;

    /**
     * Used only by updateLoadType.
     */
    @Autowired
    private ClusterParameterTemplateService clusterParameterTemplateService;

    /**
     * Used only by checkBinlogCompatibility.
     */
    @Autowired
    private BinlogObCompatibilityService binlogObCompatibilityService;

    /**
     * Backs the three JVM dependency service endpoints: start, modify and disable.
     */
    @Autowired
    private JvmEnvService jvmEnvService;

    /**
     * Supplies only the create and upgrade precheck responses; the other prechecks here go through
     * clusterOperationService or the multi-cluster service.
     */
    @Autowired
    private PreCheckService preCheckService;

    @Published(since = "3.1.2")
    @ApiOperation(summary = "创建集群", description = "创建集群，访问权限：CLUSTER:*:CREATE")
    @PostMapping(value = "/ob/clusters", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:CREATE')")
    public SuccessResponse<TaskInstance> createObCluster(
            @Parameter(description = "创建集群传参", required = true) @Valid @RequestBody CreateObClusterParam body) {
        log.debug("createObCluster, request body={}", body);
        // Each password field is passed with its own setter so the helper can write a replacement
        // back into the same body object. createCluster then reads the rewritten values, which is
        // why these calls must stay ahead of it.
        SensitiveDataUtils.decryptAndSetIfNeeded(body.getPassword(), body::setPassword);
        // The root sys password lives on the nested primary cluster info, so a lambda re-reads
        // getPrimaryClusterInfo() to set it there. The body must carry primaryClusterInfo, or this
        // line throws NullPointerException before the service is reached.
        SensitiveDataUtils.decryptAndSetIfNeeded(body.getPrimaryClusterInfo().getRootSysPassword(),
                s -> body.getPrimaryClusterInfo().setRootSysPassword(s));
        // The obproxy user password gets the same in-place treatment as the cluster password.
        SensitiveDataUtils.decryptAndSetIfNeeded(body.getObproxyUserPassword(), body::setObproxyUserPassword);
        // The TaskInstance from createCluster becomes the single-item response payload unchanged.
        return ResponseBuilder.single(clusterOperationService.createCluster(body));
    }

    @Published(since = "4.4.1")
    @ApiOperation(summary = "创建集群预检查", description = "创建集群预检查，访问权限：CLUSTER:*:CREATE")
    @PostMapping(value = "/ob/clusters/createPreCheck", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:CREATE')")
    @AuditIgnore
    public SuccessResponse<PreCheckResponse> createObClusterPreCheck(
            @Parameter(description = "创建集群传参", required = true) @Valid @RequestBody CreateObClusterParam body) {
        // Same three field rewrites as createObCluster, in the same order, so the precheck sees
        // the body in the form that creation would see it.
        SensitiveDataUtils.decryptAndSetIfNeeded(body.getPassword(), body::setPassword);
        SensitiveDataUtils.decryptAndSetIfNeeded(body.getPrimaryClusterInfo().getRootSysPassword(),
                s -> body.getPrimaryClusterInfo().setRootSysPassword(s));
        SensitiveDataUtils.decryptAndSetIfNeeded(body.getObproxyUserPassword(), body::setObproxyUserPassword);
        // The create precheck goes to PreCheckService, not to the operation service that
        // createObCluster uses.
        return ResponseBuilder.single(preCheckService.createObClusterPreCheck(body));
    }

    @ApiOperation(summary = "接管集群预检查", description = "接管集群预检查，访问权限：CLUSTER:*:READ")
    @PostMapping(value = "/ob/clusters/takeOverPreCheck", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:CREATE')")
    @AuditIgnore
    public SuccessResponse<TakeOverClusterPreCheckResult> takeOverClusterPreCheck(
            @Parameter(description = "目标集群信息", required = true) @Valid @RequestBody TakeOverClusterPreCheckParam param) {
        // Both the root sys and proxyro passwords are rewritten in place before the precheck reads
        // them.
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getRootSysPassword(), param::setRootSysPassword);
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getProxyroPassword(), param::setProxyroPassword);
        // The payload is a TakeOverClusterPreCheckResult rather than a TaskInstance.
        return ResponseBuilder.single(clusterOperationService.takeOverClusterPreCheck(param));
    }

    @ApiOperation(summary = "导入集群（已被接管集群接口替代，暂时保留以兼容antman）", description = "导入集群，访问权限：CLUSTER:*:CREATE")
    @PostMapping(value = "/ob/clusters/import", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:CREATE')")
    public SuccessResponse<TaskInstance> importObCluster(
            @Parameter(description = "目标集群信息", required = true) @Valid @RequestBody TakeOverClusterParam param) {
        // Same two password rewrites as takeOverObCluster below.
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getRootSysPassword(), param::setRootSysPassword);
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getProxyroPassword(), param::setProxyroPassword);
        // Delegates to takeOverCluster exactly as takeOverObCluster does, so both routes produce
        // the same result for a given body and differ only in their path.
        return ResponseBuilder.single(clusterOperationService.takeOverCluster(param));
    }

    @ApiOperation(summary = "接管集群", description = "接管集群，访问权限：CLUSTER:*:CREATE")
    @PostMapping(value = "/ob/clusters/takeOver", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:CREATE')")
    public SuccessResponse<TaskInstance> takeOverObCluster(
            @Parameter(description = "目标集群信息", required = true) @Valid @RequestBody TakeOverClusterParam param) {
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getRootSysPassword(), param::setRootSysPassword);
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getProxyroPassword(), param::setProxyroPassword);
        // Returns the TaskInstance produced by takeOverCluster.
        return ResponseBuilder.single(clusterOperationService.takeOverCluster(param));
    }

    @ApiOperation(summary = "迁出集群", description = "迁出集群，访问权限：CLUSTER:*:DELETE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/moveOut", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:DELETE', #id)")
    public SuccessResponse<TaskInstance> moveOutObCluster(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "迁出集群传参", required = true) @Valid @RequestBody MoveOutClusterParam param) {
        // No password rewrite happens here; the validated body and the path id go to
        // moveOutCluster as bound.
        return ResponseBuilder.single(clusterOperationService.moveOutCluster(id, param));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "删除集群", description = "删除集群，访问权限：CLUSTER:#id:DELETE")
    @DeleteMapping(value = "/ob/clusters/{id:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:DELETE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> deleteObCluster(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "跳过主机运维的 OBServer（主机异常场景下使用）") @RequestParam(name = "skipHostOperationServerId", required = false, defaultValue = "") List<Long> skipHostOperationServerIds,
            @Parameter(description = "幂等参数") @RequestParam(name = "clientToken", required = false) String clientToken) {
        // The query parameters are folded into one request object for the service.
        // skipHostOperationServerId may repeat, so
        // ?skipHostOperationServerId=3&skipHostOperationServerId=5 binds [3, 5]. clientToken stays
        // null when absent.
        DeleteObClusterRequest request = DeleteObClusterRequest.builder()
                .skipHostOperationServerIds(skipHostOperationServerIds)
                .clientToken(clientToken)
                .build();
        // deleteCluster receives the id separately from the request object built above.
        return ResponseBuilder.single(clusterOperationService.deleteCluster(id, request));
    }

    @Published(since = "2.5.0")
    @PagingApiOperation(summary = "获取集群列表", description = "获取集群列表, 访问权限：'CLUSTER:*:READ'")
    @GetMapping(value = "/ob/clusters", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public PaginatedResponse<ClusterInfo> listObClusters(
            @Parameter(description = "集群名") @Valid @RequestParam(value = "name", required = false) String nameLike,
            @Parameter(description = "集群状态") @Valid @RequestParam(value = "status", required = false) List<ObClusterStatus> statuses,
            @Parameter(description = "（已废弃）是否折叠展示备集群") @Valid @RequestParam(value = "foldStandby", required = false, defaultValue = "false") boolean foldStandby,
            @Parameter(description = "（已废弃）是否仅展示拥有备集群的主集群") @Valid @RequestParam(value = "withStandby", required = false) Boolean withStandby,
            @Parameter(description = "是否包含远端OCP下的OB集群") @Valid @RequestParam(value = "withRemote", required = false, defaultValue = "NONE") WithRemote withRemote,
            @Parameter(description = "标签ID集合") @RequestParam(name = "tagId", required = false) List<Long> tagIdList,
            @Parameter(hidden = true) @PageableDefault(sort = {"name", "obClusterId"}, size = Integer.MAX_VALUE,
                    direction = Sort.Direction.ASC) Pageable pageable) {
        // The filter is built from name, statuses, withRemote and tag ids. withRemote is NONE when
        // the query omits it.
        ListClusterParam param = ListClusterParam.builder()
                .nameLike(nameLike)
                .statuses(statuses)
                .withRemote(withRemote)
                .tagIdList(tagIdList)
                .build();
        // The Pageable default sorts by name and then obClusterId, ascending, with page size
        // Integer.MAX_VALUE. A request without paging parameters therefore gets every matching
        // cluster in a single page.
        return ResponseBuilder.paginated(clusterService.listClusters(param, pageable));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "获取指定集群信息", description = "获取指定集群信息，访问权限：CLUSTER:#id:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterInfo> getObCluster(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "只包含基本信息, 多云 4.2.2 添加") @RequestParam(name = "basicInfoOnly", required = false, defaultValue = "false") Boolean basicInfoOnly) {
        // basicInfoOnly is a boxed Boolean, so the null check guards the unboxing. With the
        // "false" default, only an explicit basicInfoOnly=true takes this branch.
        if (basicInfoOnly != null && basicInfoOnly) {
            return ResponseBuilder.single(clusterService.getBasicClusterInfo(id));
        }
        // Default path: the full cluster info from getClusterInfo.
        return ResponseBuilder.single(clusterService.getClusterInfo(id));
    }

    @Dedicated(to = DedicatedTo.FRONTEND)
    @PagingApiOperation(summary = "获取集群列表，仅供前端集群列表页使用", description = "获取集群列表，仅供前端集群列表页使用, 访问权限：'CLUSTER:*:READ'")
    @GetMapping(value = "/ob/clustersView", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public PaginatedResponse<ClusterInfo> listObClustersView(
            @Parameter(description = "集群名") @Valid @RequestParam(value = "name", required = false) String nameLike,
            @Parameter(description = "集群状态") @Valid @RequestParam(value = "status", required = false) List<ObClusterStatus> statuses,
            @Parameter(description = "是否包含远端OCP下的OB集群") @Valid @RequestParam(value = "withRemote", required = false, defaultValue = "NONE") WithRemote withRemote,
            @Parameter(description = "标签ID集合") @RequestParam(name = "tagId", required = false) List<Long> tagIdList,
            @Parameter(hidden = true) @PageableDefault(sort = {"name", "obClusterId"}, size = Integer.MAX_VALUE,
                    direction = Sort.Direction.ASC) Pageable pageable) {
        // Filter building is identical to listObClusters.
        ListClusterParam param = ListClusterParam.builder()
                .nameLike(nameLike)
                .statuses(statuses)
                .withRemote(withRemote)
                .tagIdList(tagIdList)
                .build();
        // Differs from listObClusters only in the service method, listClustersView; the paging
        // defaults are the same.
        return ResponseBuilder.paginated(clusterService.listClustersView(param, pageable));
    }

    @Dedicated(to = DedicatedTo.FRONTEND)
    @ApiOperation(summary = "获取集群概览，仅供前端集群概览页使用", description = "获取集群概览，仅供前端集群概览页使用，访问权限：CLUSTER:#id:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/summary", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterInfo> getObClusterSummary(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        // The summary view of one cluster, carried in the same ClusterInfo type as the full info.
        return ResponseBuilder.single(clusterService.getClusterSummary(id));
    }

    @Dedicated(to = DedicatedTo.FRONTEND)
    @ApiOperation(summary = "获取集群拓扑，仅供前端集群拓扑图页使用", description = "获取集群拓扑，仅供前端集群拓扑图页使用，访问权限：CLUSTER:#id:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/topo", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterInfo> getObClusterTopo(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        // The topology view of one cluster, also carried as ClusterInfo.
        return ResponseBuilder.single(clusterService.getClusterTopo(id));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "修改OB集群密码", description = "修改OB集群密码，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/changePassword", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public NoDataResponse changePasswordForObCluster(
            @Parameter(description = "修改密码传参", required = true) @Valid @RequestBody ChangeObPasswordParam body,
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id) {
        // The new password is rewritten and checked by the helper, which receives
        // ErrorCodes.OB_CLUSTER_PASSWORD_INVALID for a value that fails its check. The helper runs
        // first, so changePassword only reads the value the helper has set on the body.
        SensitiveDataUtils.decryptObPasswdIfNeededThenValidateAndSet(body.getNewPassword(), body::setNewPassword,
                ErrorCodes.OB_CLUSTER_PASSWORD_INVALID);
        // The body is declared before the id in the signature, but the service takes the id first.
        clusterOperationService.changePassword(id, body);
        return ResponseBuilder.noData();
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "启动OB集群", description = "启动OB集群，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/start", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> startObCluster(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "幂等参数") @RequestParam(name = "clientToken", required = false) String clientToken) {
        // Only the optional clientToken travels with the start request; when absent it is passed
        // as null.
        return ResponseBuilder.single(clusterOperationService.startCluster(id,
                StartClusterRequest.builder().clientToken(clientToken).build()));
    }

    @ApiOperation(operationId = "startObClusterInReadOnly", summary = "只读启动OB集群", description = "只读启动OB集群，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/startInReadOnly", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> startInReadOnly(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id) {
        // Read-only start takes just the id, with no token or body.
        return ResponseBuilder.single(clusterOperationService.startInReadOnly(id));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "停止OB集群", description = "停止OB集群，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/stop", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> stopObCluster(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "是否在停止Server前执行转储") @RequestParam(name = "freezeServer", required = false, defaultValue = "false") Boolean freezeServer,
            @Parameter(description = "幂等参数") @RequestParam(name = "clientToken", required = false) String clientToken) {
        // freezeServer defaults to "false", so the request carries false rather than null when the
        // parameter is absent. freezeServer=true is passed on as true together with the token.
        StopClusterRequest request = StopClusterRequest.builder()
                .freezeServer(freezeServer)
                .clientToken(clientToken)
                .build();
        // Returns the stop task from stopCluster.
        return ResponseBuilder.single(clusterOperationService.stopCluster(id, request));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "重启OB集群", description = "重启OB集群，可以指定 Zone 列表，如不指定则表示重启所有 Zone，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/restart", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> restartObCluster(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "重启集群传参", required = true) @Valid @RequestBody RestartClusterParam param) {
        // The validated restart parameters, including any zone selection, go to restartCluster as
        // bound.
        return ResponseBuilder.single(clusterOperationService.restartCluster(id, param));
    }

    @PagingApiOperation(summary = "获取OB集群升级路径", description =
            "获取OB集群升级路径，访问权限: CLUSTER:#id:UPDATE。"
            + "参数格式：使用 upgradeParam 传递 JSON 字符串，格式为 "
            + "{\"destVersion\":\"xxx\",\"zoneRpmList\":[{\"zoneNameList\":[\"zone1\"],\"packageOperatingSystem\":\"el7\"}]}。"
            + "zoneRpmList 中 zoneNameList 和 packageOperatingSystem 为必传字段。"
            + "如果不传 upgradeParam，则使用旧参数格式（destVersion、rpmName、operatingSystem）进行兼容。")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/upgradePath", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<UpgradePath> getUpgradePath(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "升级参数JSON字符串，格式：{\"destVersion\":\"xxx\",\"zoneRpmList\":[{\"zoneNameList\":[\"zone1\"],\"packageOperatingSystem\":\"el7\"}]}")
            @RequestParam(value = "upgradeParam", required = false) String upgradeParam,
            @Parameter(description = "目标OB版本（兼容旧接口）") @RequestParam(value = "destVersion", required = false) String destVersion,
            @Parameter(description = "目标OB版本rpm包名（兼容旧接口）") @RequestParam(value = "rpmName", required = false) String rpmName,
            @Parameter(description = "OS发行版（兼容旧接口）") @RequestParam(value = "operatingSystem", required = false) String operatingSystem) {
        // Exactly one of the two parameter formats fills this variable.
        UpgradeObClusterParam param;
        // StringUtils.isNotEmpty treats both null and "" as empty, so upgradeParam="" falls back
        // to the legacy parameters. A value of " " counts as present and goes to JSON parsing.
        if (StringUtils.isNotEmpty(upgradeParam)) {
            // The JSON string is parsed and validated into an UpgradeObClusterParam. In this
            // branch the destVersion, rpmName and operatingSystem query values are ignored.
            param = ClusterOperationUtils.validateAndParseUpgradeParam(upgradeParam);
        } else {
            // Legacy form: the separate destVersion, rpmName and operatingSystem values, together
            // with the id, are assembled into the same parameter type.
            param = ClusterOperationUtils.fitOldUpgradePathParam(destVersion, id, rpmName, operatingSystem);
        }
        UpgradePath upgradePath;
        // The multi-cluster service is used only when the mode flag is on and inMultiClusters(id)
        // is true. With the flag off, the second call never runs because && short-circuits.
        if (ocpClusterProperty.isMultiClusterModeEnabled() && mcObClusterOperationService.inMultiClusters(id)) {
            upgradePath = mcObClusterOperationService.getUpgradePath(id, param);
        } else {
            // The local path covers both cases: mode off, or the id not found by inMultiClusters.
            upgradePath = clusterOperationService.getUpgradePath(id, param);
        }
        return ResponseBuilder.single(upgradePath);
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "升级OB集群预检查", description = "升级OB集群预检查, 访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/upgradePreCheck", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @AuditIgnore
    public SuccessResponse<PreCheckResponse> upgradeObClusterPreCheck(
            @Parameter(description = "", required = true) @Valid @RequestBody UpgradeObClusterParam body,
            @Parameter(description = "集群id", required = true) @PathVariable("id") Long id) {
        // Nothing is taken from this call's result. It runs before the precheck so that any
        // adjustment it makes to body for this id is in place when the precheck reads it.
        ClusterOperationUtils.fitOldUpgradePathParam(body, id);
        // Both the adjusted body and the id go to PreCheckService rather than to the operation
        // service.
        return ResponseBuilder.single(preCheckService.upgradeObClusterPreCheck(body, id));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "升级OB集群", description = "升级OB集群，如果是主备集群，可指定其中任意一个集群id，将同时升级主集群和备集群，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/upgrade", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> upgradeObCluster(
            @Parameter(description = "", required = true) @Valid @RequestBody UpgradeObClusterParam body,
            @Parameter(description = "集群id", required = true) @PathVariable("id") Long id) {
        // The same body adjustment as in the upgrade precheck, so the check and the upgrade see
        // the body in the same form.
        ClusterOperationUtils.fitOldUpgradePathParam(body, id);
        TaskInstance taskInstance;
        // Same routing test as getUpgradePath, inMultiClusters(id), so the upgrade path and the
        // upgrade for one id go to the same service.
        if (ocpClusterProperty.isMultiClusterModeEnabled() && mcObClusterOperationService.inMultiClusters(id)) {
            taskInstance = mcObClusterOperationService.upgradeCluster(id, body);
        } else {
            taskInstance = clusterOperationService.upgradeCluster(id, body);
        }
        return ResponseBuilder.single(taskInstance);
    }

    @ApiOperation(summary = "检查OB版本与Binlog的兼容性", description = "检查当前OB集群相关联的Binlog集群与指定的OB版本的兼容性，通常使用在OB升级版本前")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/checkBinlogCompatibility", produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    @AuditIgnore
    public IterableResponse<BinlogObCompatibilityCheckResult> checkBinlogCompatibility(
            @Parameter(description = "目标OB版本", required = true) @Valid @RequestBody
                    CheckBinlogCompatibilityRequest request,
            @Parameter(description = "集群id", required = true) @PathVariable("id") Long id) {
        // Both the cluster id and the validated request go to the compatibility service, and its
        // results are returned as an iterable response.
        return ResponseBuilder.iterable(binlogObCompatibilityService.checkBinlogObCompatibility(id, request));
    }

    @ApiOperation(summary = "同步OB集群信息", description = "同步OB集群信息，访问权限：CLUSTER:#id:READ")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/sync", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public NoDataResponse syncCluster(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "force", required = true) @RequestParam(name = "force", defaultValue = "false")
                    boolean force) {
        // force defaults to false and is passed on as bound. The response carries no data, so the
        // caller learns nothing about the sync outcome from this route.
        clusterSyncService.syncCluster(id, force);
        return ResponseBuilder.noData();
    }

    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tryConnect", produces = MediaType.APPLICATION_JSON_VALUE)
    @Admin
    @AuditIgnore
    public SuccessResponse<ClusterConnectResult> tryConnectAllTenant(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        // The diagnose service is looked up from the context through BeanUtils on each call
        // instead of being held in an injected field.
        ObDiagnoseService obDiagnoseService = BeanUtils.getBean(ObDiagnoseService.class);
        // Access is gated by @Admin rather than a hasPermit expression; the connect result is
        // returned as is.
        return ResponseBuilder.single(obDiagnoseService.tryConnect(id));
    }

    @ApiOperation(summary = "switchover预检查", description = "switchover预检查，访问权限：CLUSTER:#id:READ")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/switchoverPreCheck", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    @AuditIgnore
    public SuccessResponse<ObClusterPreCheckResult> switchoverObClusterPreCheck(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        ObClusterPreCheckResult result;
        // Switchover routes by isPrimaryInOtherCluster(id), a different test from the upgrade
        // routes. The switchover handler below uses the same test, so check and action for one id
        // go to the same service.
        if (ocpClusterProperty.isMultiClusterModeEnabled() && mcObClusterOperationService.isPrimaryInOtherCluster(id)) {
            result = mcObClusterOperationService.switchoverPreCheck(id);
        } else {
            // Local precheck when the mode is off or the test is false.
            result = clusterOperationService.switchoverPreCheck(id);
        }
        return ResponseBuilder.single(result);
    }

    @ApiOperation(summary = "切换为主集群--switchover方式", description = "切换为主集群--switchover方式，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/switchover", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> switchoverObCluster(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        TaskInstance taskInstance;
        // Same routing test as switchoverObClusterPreCheck.
        if (ocpClusterProperty.isMultiClusterModeEnabled() && mcObClusterOperationService.isPrimaryInOtherCluster(id)) {
            taskInstance = mcObClusterOperationService.switchover(id);
        } else {
            taskInstance = clusterOperationService.switchover(id);
        }
        return ResponseBuilder.single(taskInstance);
    }

    @ApiOperation(summary = "failover预检查", description = "failover预检查，访问权限：CLUSTER:#id:READ")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/failoverPreCheck", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    @AuditIgnore
    public SuccessResponse<ObClusterPreCheckResult> failoverObClusterPreCheck(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        ObClusterPreCheckResult result;
        // Failover routes by isMultiCluster(id), the third distinct routing test in this class;
        // the precheck and the failover share it.
        if (ocpClusterProperty.isMultiClusterModeEnabled() && mcObClusterOperationService.isMultiCluster(id)) {
            result = mcObClusterOperationService.failoverPreCheck(id);
        } else {
            result = clusterOperationService.failoverPreCheck(id);
        }
        return ResponseBuilder.single(result);
    }

    @ApiOperation(summary = "切换为主集群--failover方式", description = "切换为主集群--failover方式，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/failover", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> failoverObCluster(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        TaskInstance taskInstance;
        // Same test as failoverObClusterPreCheck, which keeps the check and the action on the same
        // side.
        if (ocpClusterProperty.isMultiClusterModeEnabled() && mcObClusterOperationService.isMultiCluster(id)) {
            taskInstance = mcObClusterOperationService.failover(id);
        } else {
            taskInstance = clusterOperationService.failover(id);
        }
        return ResponseBuilder.single(taskInstance);
    }

    @ApiOperation(summary = "主备库解耦预检查", description = "主备库解耦预检查，访问权限：CLUSTER:#id:READ")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/disconnectStandbyClusterPreCheck", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    @AuditIgnore
    public SuccessResponse<ObClusterPreCheckResult> disconnectStandbyClusterPreCheck(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "主备库解耦参数", required = true) @Valid @RequestBody DisconnectStandbyClusterParam param) {
        ObClusterPreCheckResult checkResult;
        // Disconnect routes by the same isPrimaryInOtherCluster test as switchover.
        if (ocpClusterProperty.isMultiClusterModeEnabled() && mcObClusterOperationService.isPrimaryInOtherCluster(id)) {
            checkResult = mcObClusterOperationService.disconnectStandbyClusterPreCheck(id, param);
        } else {
            checkResult = clusterOperationService.disconnectStandbyClusterPreCheck(id, param);
        }
        return ResponseBuilder.single(checkResult);
    }

    @ApiOperation(summary = "主备库解耦", description = "主备库解耦，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/disconnectStandbyCluster", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> disconnectStandbyCluster(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "主备库解耦参数", required = true) @Valid @RequestBody DisconnectStandbyClusterParam param) {
        TaskInstance taskInstance;
        // Same routing as its precheck; the validated param goes unchanged to whichever service is
        // chosen.
        if (ocpClusterProperty.isMultiClusterModeEnabled() && mcObClusterOperationService.isPrimaryInOtherCluster(id)) {
            taskInstance = mcObClusterOperationService.disconnectStandbyCluster(id, param);
        } else {
            taskInstance = clusterOperationService.disconnectStandbyCluster(id, param);
        }
        return ResponseBuilder.single(taskInstance);
    }

    @ApiOperation(summary = "获取字符集列表", description = "获取字符集列表，访问权限：CLUSTER:#id:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/charsets", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<Charset> listCharsets(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户模式") @Valid @RequestParam(value = "tenantMode", required = false) TenantMode tenantMode) {
        // tenantMode is optional and passed as null when absent. An unrecognised value fails enum
        // binding before this method runs.
        return ResponseBuilder.iterable(clusterCharsetService.listCharsets(id, tenantMode));
    }

    @ApiOperation(summary = "从 OCP 所管理的集群中找出 meta 集群", operationId = "markMetaCluster")
    @PostMapping("/ob/clusters/metaCluster")
    @PermitAll
    public SuccessResponse<OcpMetaCluster> markMetaCluster() {
        // Marked @PermitAll and takes no input; the service's OcpMetaCluster is returned as is.
        return ResponseBuilder.single(clusterService.markMetaCluster());
    }


    @ApiOperation(summary = "OB视角检查ObLink", description = "OB视角检查ObLink，用于Ob集群界面添加Obproxy关联")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/checkObLinks", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    @AuditIgnore
    public SuccessResponse<CheckObLinkResult<ObproxyCluster>> checkObLinksForOb(
            @Parameter(description = "OB集群id", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "检查ObLink参数", required = true) @RequestBody CheckObLinkParam param) {
        // Only the proxyro password is rewritten in place. The body carries no @Valid, so no bean
        // validation runs on it here.
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getProxyroPassword(), param::setProxyroPassword);
        // Returns the link check result typed with ObproxyCluster.
        return ResponseBuilder.single(clusterOperationService.checkObLinksForOb(id, param));
    }

    @ApiOperation(summary = "为OB集群添加仲裁服务", description = "为OB集群添加仲裁服务")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/addArbitration", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse addArbitration(
            @Parameter(description = "OB集群id", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "添加仲裁服务参数", required = true) @RequestBody AddArbitrationParam param) {
        // Synchronous variant: no task comes back, and the response carries no data once
        // addArbitration returns.
        clusterOperationService.addArbitration(id, param);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "异步添加仲裁服务", description = "异步添加仲裁服务")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/addArbitrationAsync", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> addArbitrationAsync(
            @Parameter(description = "OB集群id", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "添加仲裁服务参数", required = true) @RequestBody AddArbitrationParam param) {
        // Async variant with the same parameters; it returns the TaskInstance from
        // addArbitrationAsync.
        return ResponseBuilder.single(clusterOperationService.addArbitrationAsync(id, param));
    }

    @ApiOperation(summary = "批量添加仲裁服务预检查", description = "批量为OB集群添加仲裁服务预检查")
    @PostMapping(value = "/ob/clusters/batchAddArbitrationPreCheck", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    @AuditIgnore
    public SuccessResponse<CommonCheckResult> batchAddArbitrationPreCheck(
            @Parameter(description = "批量添加仲裁服务预检查参数", required = true) @RequestBody BatchAddArbitrationParam param) {
        // There is no path id, so the permission expression cannot name a single cluster; the
        // route carries @InnerEvaluate instead.
        return ResponseBuilder.single(clusterOperationService.batchAddArbitrationPreCheck(param));
    }


    @ApiOperation(summary = "批量添加仲裁服务", description = "批量为OB集群添加仲裁服务")
    @PostMapping(value = "/ob/clusters/batchAddArbitration", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public SuccessResponse<TaskInstance> batchAddArbitration(
            @Parameter(description = "批量添加仲裁服务参数", required = true) @RequestBody BatchAddArbitrationParam param) {
        // Takes the same parameter type as its precheck, so one body can be checked and then
        // submitted unchanged.
        return ResponseBuilder.single(clusterOperationService.batchAddArbitration(param));
    }

    @ApiOperation(summary = "为OB集群替换仲裁服务", description = "为OB集群替换仲裁服务")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/replaceArbitration", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> replaceArbitration(
            @Parameter(description = "OB集群id", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "替换仲裁服务参数", required = true) @RequestBody ReplaceArbitrationParam param) {
        // Replacement returns a TaskInstance; unlike add and remove, it has no synchronous form in
        // this class.
        return ResponseBuilder.single(clusterOperationService.replaceArbitration(id, param));
    }

    @ApiOperation(summary = "批量替换仲裁服务预检查", description = "批量为OB集群替换仲裁服务预检查")
    @PostMapping(value = "/ob/clusters/batchReplaceArbitrationPreCheck", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    @AuditIgnore
    public SuccessResponse<CommonCheckResult> batchReplaceArbitrationPreCheck(
            @Parameter(description = "批量替换仲裁服务预检查参数", required = true) @RequestBody BatchReplaceArbitrationParam param) {
        // Batch replacement precheck, gated the same way as the batch add precheck.
        return ResponseBuilder.single(clusterOperationService.batchReplaceArbitrationPreCheck(param));
    }

    @ApiOperation(summary = "批量替换仲裁服务", description = "批量为OB集群替换仲裁服务")
    @PostMapping(value = "/ob/clusters/batchReplaceArbitration", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public SuccessResponse<TaskInstance> batchReplaceArbitration(
            @Parameter(description = "批量替换仲裁服务参数", required = true) @RequestBody BatchReplaceArbitrationParam param) {
        // Submits the batch replacement with the same body type as its precheck.
        return ResponseBuilder.single(clusterOperationService.batchReplaceArbitration(param));
    }

    @ApiOperation(summary = "为OB集群解除仲裁服务", description = "为OB集群解除仲裁服务")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/removeArbitration", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse removeArbitration(
            @Parameter(description = "OB集群id", required = true) @PathVariable(name = "id") Long id) {
        // Synchronous removal needs only the id and returns no data.
        clusterOperationService.removeArbitration(id);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "异步解除仲裁服务", description = "异步解除仲裁服务")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/removeArbitrationAsync", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> removeArbitrationAsync(
            @Parameter(description = "OB集群id", required = true) @PathVariable(name = "id") Long id) {
        // Async removal returns the task from removeArbitrationAsync.
        return ResponseBuilder.single(clusterOperationService.removeArbitrationAsync(id));
    }

    @ApiOperation(summary = "批量解除仲裁服务", description = "批量为OB集群解除仲裁服务")
    @PostMapping(value = "/ob/clusters/batchRemoveArbitration", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public SuccessResponse<TaskInstance> batchRemoveArbitration(
            @Parameter(description = "批量解除仲裁服务参数", required = true) @RequestBody BatchRemoveArbitrationParam param) {
        // Batch removal has no separate precheck route in this class.
        return ResponseBuilder.single(clusterOperationService.batchRemoveArbitration(param));
    }

    @ApiOperation(summary = "获取集群的性能开关参数", description = "获取集群的性能开关参数，访问权限：CLUSTER:#id:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/performance/config", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterPerformanceConfig> getClusterPerfConfig(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        // The performance switch parameters of one cluster, read directly from clusterService.
        return ResponseBuilder.single(clusterService.getPerfConfig(id));
    }

    @ApiOperation(summary = "单机集中式转分布式集群", description = "单机集中式转分布式集群，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/transferToDistributed", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> transferToDistributed(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "转换为分布式集群传参", required = true) @Valid @RequestBody TransferToDistributedParam param) {
        log.debug("transferToDistributed, request body={}", param);
        // Logs the parameters at debug level, then passes the validated body to
        // transferToDistributed unchanged.
        return ResponseBuilder.single(clusterOperationService.transferToDistributed(id, param));
    }

    @ApiOperation(summary = "获取集群告警概览的列表")
    @GetMapping(value = "/ob/clusters/alarmSummaries", produces = MediaType.APPLICATION_JSON_VALUE)
    @InnerEvaluate
    public IterableResponse<ClusterAlarmSummaries> listClusterAlarmSummaries(
            @Parameter(description = "集群名") @Valid @RequestParam(value = "name", required = false) String nameLike,
            @Parameter(description = "集群状态") @Valid @RequestParam(value = "status", required = false)
                    List<ObClusterStatus> statuses) {
        // Only name and statuses are set; withRemote and the tag filter stay at whatever the
        // builder leaves them.
        ListClusterParam param = ListClusterParam.builder()
                .nameLike(nameLike)
                .statuses(statuses)
                .build();
        // Takes no Pageable, so the whole list comes back as an iterable response. This literal
        // path does not clash with /ob/clusters/{id} because the id pattern [\d]+ matches digits
        // only.
        return ResponseBuilder.iterable(clusterService.listClusterAlarmSummaries(param));
    }

    @ApiOperation(summary = "获取指定集群的告警概览")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/alarmSummaries", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterAlarmSummaries> getClusterAlarmSummaries(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        // The alarm summary for one cluster id.
        return ResponseBuilder.single(clusterService.getClusterAlarmSummaries(id));
    }

    @ApiOperation(summary = "检查Server资源信息，用于添加zone、server", description = "检查Server资源信息，访问权限：CLUSTER:#id:READ")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/checkServerResource", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    @AuditIgnore
    public IterableResponse<CheckServerResourceResult> checkServerResourceForCluster(
            @Parameter(description = "ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "检查参数", required = true) @RequestBody CheckServerResourceParam param) {
        // Per-cluster resource check, passing the path id to the service.
        return ResponseBuilder.iterable(clusterOperationService.checkServerResource(id, param));
    }

    @ApiOperation(summary = "检查Server资源信息，用于创建OB集群", description = "检查Server资源信息，访问权限：CLUSTER:*:READ")
    @PostMapping(value = "/ob/clusters/checkServerResource", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ')")
    @AuditIgnore
    public IterableResponse<CheckServerResourceResult> checkServerResource(
            @Parameter(description = "检查参数", required = true) @RequestBody CheckServerResourceParam param) {
        // Same service method with a null cluster id, the form this route uses when no cluster
        // exists yet.
        return ResponseBuilder.iterable(clusterOperationService.checkServerResource(null, param));
    }

    @ApiOperation(summary = "为OB集群绑定/解绑指定标签", description = "为OB集群绑定/解绑指定标签集合")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tagResource")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<ClusterInfo> tagResource(
            @Parameter(description = "集群 id") @PathVariable Long id,
            @Parameter(description = "标签关系集合") @RequestBody List<ResourceTagRequest> requests) {
        // Bind and unbind requests for the cluster go to the service in one list, and the returned
        // ClusterInfo is echoed back.
        ClusterInfo clusterInfo = clusterService.tagResource(id, requests);
        return ResponseBuilder.single(clusterInfo);
    }

    @ApiOperation(summary = "新增OB绑核配置", description = "新增OB绑核配置，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/cpuCoreBindConfig", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> createObCpuCoreBindConfig(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "绑核配置参数") @Valid @RequestBody ObBindCpuCoreRequest obBindCpuCoreRequest) {
        // Creates a binding config; the same path takes PATCH for modification.
        return ResponseBuilder.single(cpuCoreBindService.createObCpuCoreBindConfig(id, obBindCpuCoreRequest));
    }

    @ApiOperation(summary = "修改OB绑核配置", description = "修改OB绑核配置，访问权限：CLUSTER:#id:UPDATE")
    @PatchMapping(value = "/ob/clusters/{id:[\\d]+}/cpuCoreBindConfig", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> modifyObCpuCoreBindConfig(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "绑核配置参数") @Valid @RequestBody ObBindCpuCoreRequest obBindCpuCoreRequest) {
        // Same body type as create, sent through PATCH on the same path.
        return ResponseBuilder.single(cpuCoreBindService.modifyObCpuCoreBindConfig(id, obBindCpuCoreRequest));
    }

    @ApiOperation(summary = "查看OB绑核配置", description = "查看OB绑核配置，访问权限：CLUSTER:#id:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/cpuCoreBindConfig", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ')")
    public IterableResponse<BindCpuCoreConfigInfo> getObCpuCoreBindConfig(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id) {
        // Returns the binding configurations the service lists for this cluster id.
        return ResponseBuilder.iterable(cpuCoreBindService.getObCpuCoreBindConfig(id));
    }

    @ApiOperation(summary = "查看OB Server绑核状态列表", description = "查看OB Server绑核状态列表，访问权限：CLUSTER:#id:READ")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/serverBindCoreState", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ')")
    public IterableResponse<ServerBindCoreState> getObServerBindCoreState(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id) {
        // Per-server binding state for this cluster id, as an iterable response.
        return ResponseBuilder.iterable(cpuCoreBindService.getObServerBindCoreState(id));
    }

    @ApiOperation(summary = "批量开启/关闭 Ob Server绑核", description = "批量开启/关闭 Ob Server绑核，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/servers/batchSwitchBindCoreState", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse batchSwitchBindCoreState(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "绑核配置参数") @Valid @RequestBody SwitchBindCoreStateRequest switchBindCoreStateRequest) {
        // The validated switch request goes to the service, and no data comes back.
        cpuCoreBindService.batchSwitchBindCoreState(id, switchBindCoreStateRequest);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "修改OB集群状态", description = "修改OB集群状态")
    @PostMapping("/ob/clusters/{id:[\\d]+}/updateStatus")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<ClusterInfo> updateStatus(@Parameter(description = "集群 id") @PathVariable Long id,
            @Parameter(description = "集群状态") @RequestParam("status") String status) {
        // status arrives as a raw String and is passed on here without conversion, unlike the
        // enum-typed statuses of the list routes.
        ClusterInfo clusterInfo = clusterService.updateClusterStatus(id, status);
        return ResponseBuilder.single(clusterInfo);
    }

    @ApiOperation(summary = "变更集群负载类型", description = "访问权限：CLUSTER:#id:UPDATE")
    @PutMapping("/ob/clusters/{id:[\\d]+}/loadType")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse updateLoadType(@PathVariable(value = "id", required = true) Long id,
            @RequestParam(value = "loadType", required = true) LoadType loadType) {
        // LoadType is an enum, so an unrecognised loadType fails binding before the template
        // service is called.
        clusterParameterTemplateService.updateLoadType(id, loadType);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "开启/关闭cgroup", description = "开启/关闭cgroup，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/switchCgroup", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> switchCgroup(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "重启集群传参", required = true) @Valid @RequestBody SwitchClusterCGroupParam param) {
        // The validated cgroup switch parameters go to switchCgroup, whose task is returned.
        return ResponseBuilder.single(clusterOperationService.switchCgroup(id, param));
    }

    @ApiOperation(summary = "开启OB集群SSL认证", description = "开启OB集群SSL认证，访问权限：CLUSTER:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/enableSSL", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CERTIFICATE:UPDATE')")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> enableSSL(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "开启集群SSL参数", required = true) @Valid @RequestBody EnableObSSLParam param) {
        // The SSL routes check CERTIFICATE:UPDATE without naming a cluster id; enable passes the
        // validated certificate parameters.
        return ResponseBuilder.single(clusterOperationService.enableSSL(id, param));
    }

    @ApiOperation(summary = "更新OB集群SSL证书", description = "更新OB集群SSL证书，访问权限：CLUSTER:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/updateSSLCertificates", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CERTIFICATE:UPDATE')")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> updateSSLCertificates(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "开启集群SSL参数", required = true) @Valid @RequestBody EnableObSSLParam param) {
        // Certificate update reuses EnableObSSLParam, the same body type as enable.
        return ResponseBuilder.single(clusterOperationService.updateSSLCertificates(id, param));
    }

    @ApiOperation(summary = "关闭OB集群SSL认证", description = "关闭OB集群SSL认证，访问权限：CLUSTER:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/disableSSL")
    @PreAuthorize("hasPermit('CERTIFICATE:UPDATE')")
    @OpsRestrict("id")
    public SuccessResponse<TaskInstance> disableSSL(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        // Disable needs only the id and consumes no body.
        return ResponseBuilder.single(clusterOperationService.disableSSL(id));
    }

    @ApiOperation(summary = "导入 License", description = "导入 OB License 文件，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/license", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<ObLicenseInfo> importLicense(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "需要导入的 License 文件", required = true) @RequestPart(value = "file") MultipartFile file) {
        // The file arrives as the multipart part named "file"; the service's ObLicenseInfo is
        // returned.
        ObLicenseInfo obLicenseInfo = clusterOperationService.importLicense(id, file);
        return ResponseBuilder.single(obLicenseInfo);
    }


    @AuditIgnore
    @ApiOperation(summary = "智能解读集群异常状态", description = "智能解读集群异常状态，访问权限：ASSISTANT:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/status/analyze", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @PreAuthorize("hasPermit('ASSISTANT:UPDATE')")
    public Flux<ServerSentEvent<String>> analyzeAbnormalStatus(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long clusterId,
            @Parameter(description = "集群异常状态智能解读参数") @RequestBody ObClusterStatusAnalyzeParam param) {
        // The Flux is returned directly rather than through ResponseBuilder. With the
        // text/event-stream media type, Spring writes each emitted ServerSentEvent to the client
        // as it is produced.
        return clusterService.analyzeClusterStatus(clusterId, param);
    }

    @ApiOperation(summary = "Cgroup配置检查", description = "Cgroup配置检查")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/cgroupConfigCheck", produces = MediaType.APPLICATION_JSON_VALUE)
    @AuditIgnore
    @PreAuthorize("hasPermit('CLUSTER:READ')")
    public SuccessResponse<CommonCheckResult> cgroupConfigCheck(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long clusterId) {
        // The check runs for the cluster id from the path, and its result is wrapped as a single
        // response.
        return ResponseBuilder.single(clusterOperationService.cgroupConfigCheck(clusterId));
    }

    @ApiOperation(summary = "开启 JVM 环境依赖服务", description = "开启 JVM 环境依赖服务，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/startJvmDepsService", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> startJvmDepsService(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "开启 JVM 环境依赖服务参数", required = true) @Valid @RequestBody JvmEnvConfigParam param) {
        // Start, modify and disable all take a JvmEnvConfigParam validated with @Valid.
        return ResponseBuilder.single(jvmEnvService.startJvmDepsService(id, param));
    }

    @ApiOperation(summary = "编辑 JVM 环境依赖服务", description = "编辑 JVM 环境依赖服务，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/modifyJvmDepsService", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> modifyJvmDepsService(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "编辑 JVM 环境依赖服务参数", required = true) @Valid @RequestBody JvmEnvConfigParam param) {
        // Modify uses the same body type as start and returns its own task.
        return ResponseBuilder.single(jvmEnvService.modifyJvmDepsService(id, param));
    }

    @ApiOperation(summary = "关闭 JVM 环境依赖服务", description = "关闭 JVM 环境依赖服务，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/disableJvmDepsService", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> disableJvmDepsService(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "关闭 JVM 环境依赖服务参数", required = true) @Valid @RequestBody JvmEnvConfigParam param) {
        // Disable also requires a body, unlike disableSSL.
        return ResponseBuilder.single(jvmEnvService.disableJvmDepsService(id, param));
    }

    @ApiOperation(summary = "校验对象存储性能参数", description = "校验对象存储性能参数格式，访问权限：CLUSTER:*:READ")
    @PostMapping(value = "/ob/clusters/validatePerformanceParams", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @AuditIgnore
    @PreAuthorize("hasPermit('CLUSTER:READ')")
    public SuccessResponse<CommonCheckResult> validatePerformanceParams(
            @Parameter(description = "校验传参", required = true) @Valid @RequestBody ValidatePerformanceParamsParam param) {
        // Cluster-independent check: there is no path id, only the validated parameters.
        return ResponseBuilder.single(clusterOperationService.validatePerformanceParams(param));
    }

    @ApiOperation(summary = "更换对象存储凭据", description = "更换对象存储凭据，访问权限：CLUSTER:#id:UPDATE")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/rotateObjectStorageCredential", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> rotateObjectStorageCredential(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "更换对象存储凭据传参", required = true) @Valid @RequestBody ChangeObjectStorageCredentialParam param) {
        // Credential rotation returns the task from the operation service for the given id and
        // validated parameters.
        return ResponseBuilder.single(clusterOperationService.rotateObjectStorageCredential(id, param));
    }
}
