/*
 * Exposes the global backup and restore REST API under /api/v2. It covers agent service
 * installation and lifecycle, storage configurations and their tests, backup and
 * sampling-inspection strategies, task and alarm listings, log and data backup control, and tenant
 * restore. Handlers turn request parameters into query or command objects and pass them to one of
 * five injected services, often after BackupAuthorizationHelper has checked the caller's rights on
 * the clusters, tenants or hosts involved. Access keys are decrypted on incoming storage data and
 * masked on storage data being returned. Offline storage fields go through
 * normalizeOfflineStorageConfig, which decrypts, normalizes and validates the data and log storage
 * pair, and callers copy the resolved log settings back into their requests.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.backup.BackupCommonService;
import com.veldevel.ocp.backup.annotion.ListParamValid;
import com.veldevel.ocp.backup.enums.AgentServiceStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupScheduleStatus;
import com.veldevel.ocp.backup.enums.BackupTenantStatus;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.enums.DataSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;
import com.veldevel.ocp.backup.enums.ObBackupTaskType;
import com.veldevel.ocp.backup.enums.ObQueryTimeScopeType;
import com.veldevel.ocp.backup.internal.facadeimpl.global.GlobalBackupServiceImpl;
import com.veldevel.ocp.backup.internal.facadeimpl.logical.agent.BackupAgentManager;
import com.veldevel.ocp.backup.internal.facadeimpl.physical.PhysicalSecondaryBackupServiceImpl;
import com.veldevel.ocp.backup.internal.facadeimpl.proxy.ProxyBackupServiceImpl;
import com.veldevel.ocp.backup.internal.helper.BackupAuthorizationHelper;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.utils.BackupParamSecurityUtils;
import com.veldevel.ocp.backup.model.ObBackupAbility;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.ObBackupTenant;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.BackupHost;
import com.veldevel.ocp.backup.model.dto.BackupRestoreAgentServiceInfo;
import com.veldevel.ocp.backup.model.dto.ClusterBackupBaseInfo;
import com.veldevel.ocp.backup.model.dto.ClusterBackupInfo;
import com.veldevel.ocp.backup.model.dto.DefaultConfigTemplate;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObClusterExpirationDataCleanTask;
import com.veldevel.ocp.backup.model.dto.OcpBackupSamplingInspectConfig;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.TestStorageParam;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.request.BackupRestoreAgentServiceConfigParam;
import com.veldevel.ocp.backup.model.dto.request.DataBackupPreCheckParam;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.ObSamplingInspectStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.ParseObBackupInfoParam;
import com.veldevel.ocp.backup.model.dto.request.QueryAlarmParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupAdvancedConfigsParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupClusterParam;
import com.veldevel.ocp.backup.model.dto.request.QueryCleanExpirationDataTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantParam;
import com.veldevel.ocp.backup.model.dto.response.BackupAdvancedConfigResp;
import com.veldevel.ocp.backup.model.dto.response.BackupAgentOpsResponse;
import com.veldevel.ocp.backup.model.dto.response.BackupAlarmStatics;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;
import com.veldevel.ocp.backup.model.dto.response.BackupOverview;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.DataBackupPreCheckResult;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.ObClusterBackupInfo;
import com.veldevel.ocp.backup.model.dto.response.ObStorageTrend;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.InnerEvaluate;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping("/api/v2")
@Tag(name = "ObBackup", description = "全局视图下的OB备份恢复")
@AuditResource(eventType = EventType.BACKUP_RESTORE)
public class ObBackupController {

    /**
     * Receives the task listings, log backup control, data backup and pre-check, restore, restore
     * preview and restore-source calls.
     */
    @Autowired
    private ProxyBackupServiceImpl proxyBackupImpl;

    /**
     * Serves only the two secondary backup task listings, one for data and one for logs.
     */
    @Autowired
    private PhysicalSecondaryBackupServiceImpl physicalSecondaryBackupService;

    /**
     * Handles storage configurations and their tests, backup strategies, alarms and alarm history,
     * and advanced storage settings.
     */
    @Autowired
    private BackupCommonService backupCommonService;

    /**
     * Manages backup and restore agent services: candidate hosts, package versions, the config
     * template, install, upgrade, configuration, delete, and per-host start, stop, restart and
     * uninstall.
     */
    @Autowired
    private BackupAgentManager backupAgentImpl;

    /**
     * Provides cluster backup summaries, sampling-inspection strategies, the overview metrics and
     * the tenant list.
     */
    @Autowired
    private GlobalBackupServiceImpl globalBackupImpl;

    /**
     * Decrypts access keys in incoming storage parameters and masks them in storage data returned
     * to the caller.
     */
    @Autowired
    private BackupParamSecurityUtils backupParamSecurityUtils;

    /**
     * Every permission check in this controller goes through this helper. checkResourcesAccessible
     * takes one id or a list of ids plus a "TYPE:ACTION" string, and its return value is never
     * used here. getAccessibleResources narrows a list to the entries whose extracted id the
     * caller may access.
     */
    @Autowired
    private BackupAuthorizationHelper backupAuthorizationHelper;

    /**
     * Used only by normalizeOfflineStorageConfig, to normalize legacy log storage fields and to
     * resolve the log storage that applies.
     */
    @Autowired
    private BackupStorageConfigService backupStorageConfigService;

    /**
     * Keeps only the cluster and tenant ids of a request-body backup object, runs the same read
     * checks as buildBackupObject on them, and returns the newly built object. backupNow swaps
     * this object into its parameter. The log backup handlers call it for the checks and go on
     * with the body object.
     */
    private ObBackupObject rebuildBackupObject(ObBackupObject obBackupObject) {
        return buildBackupObject(obBackupObject.getClusterId(), obBackupObject.getTenantId());
    }

    /**
     * Builds a backup object from a cluster id and an optional tenant id after two checks.
     * CLUSTER:READ on the cluster runs first. Then TENANT:READ runs on the tenant when one is
     * given, or CLUSTER:READ runs again when not. For cluster 7 with no tenant, both checks target
     * cluster 7. For cluster 7 and tenant 42, cluster 7 and then tenant 42 are checked for read.
     */
    private ObBackupObject buildBackupObject(Long clusterId, Long tenantId) {
        backupAuthorizationHelper.checkResourcesAccessible(clusterId, "CLUSTER:READ");
        ObBackupObject obBackupObject = new ObBackupObject(clusterId, tenantId);
        checkResourcesReadAccessible(obBackupObject);
        return obBackupObject;
    }

    /**
     * Checks the narrowest resource the object names. A set tenant id means only the tenant is
     * checked, and a null tenant id falls back to the cluster. Callers that also need the cluster
     * covered check it separately, as buildBackupObject does.
     */
    private void checkResourcesReadAccessible(ObBackupObject obBackupObject) {
        if (obBackupObject.getTenantId() != null) {
            backupAuthorizationHelper.checkResourcesAccessible(obBackupObject.getTenantId(), "TENANT:READ");
        } else {
            backupAuthorizationHelper.checkResourcesAccessible(obBackupObject.getClusterId(), "CLUSTER:READ");
        }
    }

    /**
     * Makes the same tenant-or-cluster choice as the read check but with the UPDATE action. A
     * tenant-level object needs TENANT:UPDATE on that tenant, and a cluster-level one needs
     * CLUSTER:UPDATE on the cluster.
     */
    private void checkResourcesUpdateAccessible(ObBackupObject obBackupObject) {
        if (obBackupObject.getTenantId() != null) {
            backupAuthorizationHelper.checkResourcesAccessible(obBackupObject.getTenantId(), "TENANT:UPDATE");
        } else {
            backupAuthorizationHelper.checkResourcesAccessible(obBackupObject.getClusterId(), "CLUSTER:UPDATE");
        }
    }

    /**
     * Assembles one storage config from the loose offline storage fields of a request and brings
     * it into resolved form. Callers read the log storage mode and log storage info from the
     * returned config and copy them into their requests. The steps run in a fixed order, each
     * working on what the previous step left.
     */
    private ObBackupServiceStorageConfig normalizeOfflineStorageConfig(Long storageId,
            ObBackupStorageBaseInfo dataStorage, LogStorageMode logStorageMode, ObBackupStorageBaseInfo logStorage) {
        ObBackupServiceStorageConfig storageConfig = ObBackupServiceStorageConfig.builder()
                .storageId(storageId)
                .obBackupStorageBaseInfo(dataStorage)
                .logStorageMode(logStorageMode)
                .logBackupStorageBaseInfo(logStorage)
                .build();
        // Decryption runs first, so the storage steps that follow see decrypted access keys rather
        // than the form sent by the client.
        backupParamSecurityUtils.decryptAccessKeyIfNeed(storageConfig);
        // Legacy normalization runs before the consistency check below, so the check judges the
        // mode and log info as this step leaves them.
        backupStorageConfigService.normalizeLegacyLogStorage(storageConfig);
        // A mode of SAME_AS_DATA must not come with separate log storage info. Such a request
        // fails with BACKUP_COMMON_REQUEST_PARAMETER_INVALID naming logBackupStorageBaseInfo. Any
        // other mode passes, and so does SAME_AS_DATA with null log info.
        ExceptionUtils.require(
                storageConfig.getLogStorageMode() != LogStorageMode.SAME_AS_DATA
                        || storageConfig.getLogBackupStorageBaseInfo() == null,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, new Object[] {"logBackupStorageBaseInfo"});
        // Runs only once the mode and log info are known to be consistent. Its return value is not
        // used, and callers read the resolved log settings from storageConfig.
        backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        return storageConfig;
    }

    /**
     * Checks HOST:READ once over the union of data and log host ids, so every host named for
     * either role must be readable by the caller.
     */
    private void checkOfflineStorageHostsAccessible(List<Long> dataHostIdList, List<Long> logHostIdList) {
        // LinkedHashSet drops ids that appear in both lists and keeps first-seen order. Data hosts
        // [1, 2] and log hosts [2, 3] give one check on [1, 2, 3].
        Set<Long> effectiveHostIds = new LinkedHashSet<>();
        if (CollectionUtils.isNotEmpty(dataHostIdList)) {
            effectiveHostIds.addAll(dataHostIdList);
        }
        if (CollectionUtils.isNotEmpty(logHostIdList)) {
            effectiveHostIds.addAll(logHostIdList);
        }
        // When both lists are null or empty, no host check runs.
        if (CollectionUtils.isNotEmpty(effectiveHostIds)) {
            backupAuthorizationHelper.checkResourcesAccessible(List.copyOf(effectiveHostIds), "HOST:READ");
        }
    }

    /**
     * Prepares the offline storage part of a restore or restore-preview request. It checks host
     * rights, normalizes the storage, applies one restore-specific rule, and writes the resolved
     * log settings back into param.
     */
    private void normalizeOfflineRestoreStorage(RestoreOfflineTenantRequiredParam param) {
        checkOfflineStorageHostsAccessible(param.getHostIdList(), param.getLogHostIdList());
        ObBackupServiceStorageConfig storageConfig = normalizeOfflineStorageConfig(
                param.getStorageId(), param.getObBackupStorageBaseInfo(),
                param.getLogStorageMode(), param.getLogBackupStorageBaseInfo());
        // INDEPENDENT log storage is accepted only for PHYSICAL_BACKUP. Any other backup mode with
        // independent log storage fails with BACKUP_COMMON_REQUEST_PARAMETER_INVALID naming
        // logStorageMode. The mode tested is the normalized one from storageConfig, not the raw
        // request value.
        ExceptionUtils.require(
                storageConfig.getLogStorageMode() != LogStorageMode.INDEPENDENT
                        || param.getBackupMode() == BackupMode.PHYSICAL_BACKUP,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, new Object[] {"logStorageMode"});
        // Only the log mode and log info are assigned back. The storage id and data storage fields
        // of param are not reassigned here.
        param.setLogStorageMode(storageConfig.getLogStorageMode());
        param.setLogBackupStorageBaseInfo(storageConfig.getLogBackupStorageBaseInfo());
    }

    // 组件管理

    @ApiOperation(summary = "查询可以安装某种类型组件的可用主机", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/machines")
    @InnerEvaluate
    public PaginatedResponse<BackupHost> getAvailableBackupHostList(
            @Parameter(description = "组件类型") @RequestParam(value = "agentType", required = false) AgentType agentType,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE) Pageable pageable) {
        // Fetches candidate hosts for the agent type, then keeps only those whose host id the
        // caller can read. The pageable goes to the agent call, and its default size of
        // Integer.MAX_VALUE effectively asks for every host.
        List<BackupHost> backupHostList = backupAuthorizationHelper.getAccessibleResources("HOST:READ",
                backupAgentImpl.getAvailableBackupHostList(agentType, pageable),
                BackupHost::getHostId);
        // The filtered list is rewrapped as one unpaged page whose total equals its own size. If
        // the agent call returns 5 hosts and 2 pass the check, the response reports a total of 2.
        return ResponseBuilder.paginated(
                new PageImpl<>(backupHostList, Pageable.unpaged(), backupHostList.size()));
    }

    @ApiOperation(summary = "查询可供使用的组件服务版本", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/agentVersions")
    @InnerEvaluate
    public PaginatedResponse<String> getAgentRpmList(
            @Parameter(description = "服务ID", required = false) @RequestParam(value = "serviceId", required = false) Long serviceId,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE) Pageable pageable) {
        // serviceId is optional; it and the pageable are passed to the agent manager as given.
        return ResponseBuilder.paginated(backupAgentImpl.getAgentRpmList(serviceId, pageable));
    }

    @ApiOperation(summary = "查询已有的存储配置", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/config/storages")
    @InnerEvaluate
    public IterableResponse<ObBackupServiceStorageConfig> getAvailableStorageConfigList(
            @Parameter(description = "备份对象") @RequestParam(name = "clusterId", required = false) Long clusterId,
            @Parameter(description = "存储类型") @RequestParam(name = "backupStorageType", required = false) BackupStorageType backupStorageType) {
        // The read check runs only when a cluster id is given. Without one, null is passed through
        // as the cluster filter.
        if (clusterId != null) {
            checkResourcesReadAccessible(new ObBackupObject(clusterId));
        }
        List<ObBackupServiceStorageConfig> result =
                backupCommonService.getAvailableStorageConfigList(clusterId, backupStorageType);
        // Access keys in the returned configurations are masked before the list is wrapped in the
        // response.
        return ResponseBuilder.iterable(backupParamSecurityUtils.accessKeyDesensitize(result));
    }

    @ApiOperation(summary = "测试存储配置", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @PostMapping(value = "/backup/config/storages/test")
    @InnerEvaluate
    @AuditIgnore
    public NoDataResponse testStorageConfig(
            @Parameter(description = "测试存储存储配置参数", required = true) @Valid @RequestBody TestStorageParam param) {
        // Each rights check applies only when its input is present: the cluster needs CLUSTER:READ
        // and every listed host needs HOST:READ.
        if (param.getClusterId() != null) {
            backupAuthorizationHelper.checkResourcesAccessible(param.getClusterId(), "CLUSTER:READ");
        }
        if (CollectionUtils.isNotEmpty(param.getHostIdList())) {
            backupAuthorizationHelper.checkResourcesAccessible(param.getHostIdList(), "HOST:READ");
        }
        // The access key in the base info is decrypted, given the storage id and role, before the
        // test uses it.
        backupParamSecurityUtils.decryptAccessKeyIfNeed(param.getStorageId(), param.getStorageRole(),
                param.getObBackupStorageBaseInfo());
        // The test gets a backup object built from the cluster id alone, which may be null when
        // none was sent. The response carries no data, so a failed test can only show up as an
        // exception from this call.
        backupCommonService.testStorageConfig(new ObBackupObject(param.getClusterId()), param.getBackupPurposeType(),
                param.getObBackupStorageBaseInfo(), param.getHostIdList());
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "查询组件配置模板", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/config/agent/templates/default")
    @InnerEvaluate
    public SuccessResponse<DefaultConfigTemplate> getDefaultConfigTemplate() {
        return ResponseBuilder.single(backupAgentImpl.getDefaultConfigTemplate());
    }

    @ApiOperation(summary = "新建备份策略", description = "访问权限：'CLUSTER','*','BACKUP','*','CREATE'")
    @PostMapping(value = "/backup/config/backupStrategy")
    @InnerEvaluate
    public SuccessResponse<BackupCommonResponse> createBackupStrategy(
            @Parameter(description = "新建备份策略模型", required = true) @Valid @RequestBody ObBackupStrategyParam param) {
        // A missing or empty object list is rejected up front with
        // BACKUP_COMMON_REQUEST_PARAMETER_INVALID naming obBackupObjectList, before the stream
        // below maps it.
        if (CollectionUtils.isEmpty(param.getObBackupObjectList())) {
            throw new UnexpectedException(ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                    new Object[] {"obBackupObjectList"});
        }
        // Rights are checked per cluster, even for objects that name a tenant. Every listed
        // cluster id needs CLUSTER:UPDATE, and all are checked in one list call.
        backupAuthorizationHelper.checkResourcesAccessible(
                param.getObBackupObjectList().stream().map(ObBackupObject::getClusterId)
                        .collect(Collectors.toList()), "CLUSTER:UPDATE");
        // Access keys carried in the strategy parameters are decrypted before the service receives
        // them.
        backupParamSecurityUtils.decryptAccessKeyIfNeed(param);
        return ResponseBuilder.single(backupCommonService.createBackupStrategy(param));
    }

    @ApiOperation(summary = "查询备份策略", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/config/backupStrategy")
    @InnerEvaluate
    public PaginatedResponse<OcpBackupStrategy> queryBackupStrategy(
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "clusterId",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // Loads all strategies, then keeps those whose cluster the caller can read. The pageable
        // parameter is not passed on; the response is one unpaged page sized to the filtered list.
        List<OcpBackupStrategy> backupStrategyList = backupAuthorizationHelper.getAccessibleResources("CLUSTER:READ",
                backupCommonService.listAllBackupStrategy(), OcpBackupStrategy::getClusterId);
        return ResponseBuilder.paginated(
                new PageImpl<>(backupStrategyList, Pageable.unpaged(), backupStrategyList.size()));
    }

    @ApiOperation(summary = "查询集群备份概况", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/backupInfos")
    @InnerEvaluate
    public PaginatedResponse<ClusterBackupInfo> listBackupInfos(
            @Parameter(description = "查询条件，有备份的集群，无备份的集群", required = true) @Valid @RequestParam(value = "backupStatus",
                    required = true) List<ObBackupStrategyStatus> backupStatusList,
            @Parameter(description = "集群集合") @Valid @RequestParam(value = "clusterName",
                    required = false) List<String> clusterNameList,
            @Parameter(description = "备份调度状态") @Valid @RequestParam(value = "status",
                    required = false) List<BackupScheduleStatus> statusList,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "lastDataBackupTime",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // Bundles the three filters and the pageable into one query. The pageable defaults to
        // lastDataBackupTime, newest first. clusterName and status are optional and stay null when
        // absent.
        QueryBackupClusterParam queryParam = QueryBackupClusterParam.builder()
                .obBackupStrategyStatusList(backupStatusList)
                .clusterNameList(clusterNameList)
                .statusList(statusList)
                .pageable(pageable).build();
        return ResponseBuilder.paginated(globalBackupImpl.listObClusters(queryParam));
    }

    @ApiOperation(summary = "根据是否有备份策略，查询集群列表", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/clusters")
    @InnerEvaluate
    public PaginatedResponse<ClusterBackupBaseInfo> listObClusters(
            @Parameter(description = "查询条件，有备份的集群，无备份的集群", required = true) @Valid @RequestParam(value = "backupStatus",
                    required = true) List<ObBackupStrategyStatus> backupStatusList) {
        // Forwards only the strategy-status filter; the service builds the page.
        return ResponseBuilder.paginated(globalBackupImpl.listObClustersByBackupStatus(backupStatusList));
    }

    // 抽检
    @ApiOperation(summary = "新建抽检策略", description = "访问权限：'CLUSTER','*','BACKUP','*','CREATE'")
    @PostMapping(value = "/backup/config/samplingInspectStrategy")
    @InnerEvaluate
    public SuccessResponse<BackupCommonResponse> createSamplingInspectStrategy(
            @Parameter(description = "新建恢复抽检策略模型", required = true) @Valid @RequestBody ObSamplingInspectStrategyParam param) {
        // Creating needs update rights on the restore cluster and then on every source cluster in
        // the object list.
        checkResourcesUpdateAccessible(new ObBackupObject(Long.valueOf(param.getRestoreClusterId())));
        backupAuthorizationHelper.checkResourcesAccessible(
                param.getObBackupObjectList().stream().map(ObBackupObject::getClusterId)
                        .collect(Collectors.toList()), "CLUSTER:UPDATE");
        return ResponseBuilder.single(globalBackupImpl.createSamplingInspectStrategy(param));
    }

    @ApiOperation(summary = "修改抽检策略", description = "访问权限：'CLUSTER','*','BACKUP','*','UPDATE'")
    @PatchMapping(value = "/backup/config/samplingInspectStrategies/{id:[\\d]+}")
    @InnerEvaluate
    public SuccessResponse<BackupCommonResponse> updateSamplingInspectStrategy(
            @Parameter(description = "抽检策略ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "恢复抽检策略模型", required = true) @Valid @RequestBody ObSamplingInspectStrategyParam param) {
        // Loads the stored strategy first, so the rights checks cover what is being changed and
        // not only what it is changed to.
        OcpBackupSamplingInspectConfig samplingInspect = globalBackupImpl.getSamplingInspectStrategyById(id);
        checkResourcesUpdateAccessible(new ObBackupObject(samplingInspect.getRestoreClusterId()));
        backupAuthorizationHelper.checkResourcesAccessible(
                samplingInspect.getOcpBackupObjects().stream().map(OcpBackupObject::getClusterId)
                        .collect(Collectors.toList()), "CLUSTER:UPDATE");
        // The same checks then run on the new values. Moving a strategy from restore cluster 3 to
        // restore cluster 4 therefore needs update rights on both 3 and 4, and the same holds for
        // source clusters dropped or added.
        checkResourcesUpdateAccessible(new ObBackupObject(Long.valueOf(param.getRestoreClusterId())));
        backupAuthorizationHelper.checkResourcesAccessible(
                param.getObBackupObjectList().stream().map(ObBackupObject::getClusterId)
                        .collect(Collectors.toList()), "CLUSTER:UPDATE");
        return ResponseBuilder.single(globalBackupImpl.updateSamplingInspectStrategy(id, param));
    }

    @ApiOperation(summary = "删除抽检策略", description = "访问权限：'CLUSTER','*','BACKUP','*','DELETE'")
    @DeleteMapping(value = "/backup/config/samplingInspectStrategies/{id:[\\d]+}")
    @InnerEvaluate
    public NoDataResponse removeSamplingInspectStrategy(
            @Parameter(description = "抽检策略ID", required = true) @PathVariable("id") long id) {
        // Checks update rights on the stored strategy's restore cluster and its source clusters
        // before anything is removed.
        OcpBackupSamplingInspectConfig samplingInspect = globalBackupImpl.getSamplingInspectStrategyById(id);
        checkResourcesUpdateAccessible(new ObBackupObject(samplingInspect.getRestoreClusterId()));
        backupAuthorizationHelper.checkResourcesAccessible(
                samplingInspect.getOcpBackupObjects().stream().map(OcpBackupObject::getClusterId)
                        .collect(Collectors.toList()), "CLUSTER:UPDATE");
        // Reached only after every check above has returned.
        globalBackupImpl.removeSamplingInspectStrategy(id);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "查询抽检策略", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/config/samplingInspectStrategies")
    @InnerEvaluate
    public PaginatedResponse<OcpBackupSamplingInspectConfig> listSamplingInspectStrategies(
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime) {
        // Start and end times are optional and go to the service as given.
        return ResponseBuilder.paginated(globalBackupImpl.listSamplingInspectStrategies(startTime, endTime));
    }

    @ApiOperation(summary = "按照ID查询抽检策略", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/config/samplingInspectStrategies/{id:[\\d]+}")
    @InnerEvaluate
    public SuccessResponse<OcpBackupSamplingInspectConfig> getSamplingInspectStrategyById(
            @Parameter(description = "抽检策略ID", required = true) @PathVariable("id") long id) {
        // Looks the strategy up by the numeric id matched by the path pattern. The same lookup
        // feeds the checks in the update, delete, start and stop handlers.
        return ResponseBuilder.single(globalBackupImpl.getSamplingInspectStrategyById(id));
    }

    @ApiOperation(summary = "查询恢复抽检任务", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/task/samplingInspectTasks")
    @InnerEvaluate
    public PaginatedResponse<RestoreHistoryTask> listSamplingInspectTasks(
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "备份集群名筛选列表") @Valid @RequestParam(value = "backupClusterName",
                    required = false) List<String> backupClusterNameList,
            @Parameter(description = "恢复集群名筛选列表") @Valid @RequestParam(value = "restoreClusterName",
                    required = false) List<String> restoreClusterNameList,
            @Parameter(description = "任务状态") @RequestParam(value = "status",
                    required = false) List<String> statusList,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "createTime",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // The status list is passed as given here, so an absent status parameter reaches the query
        // as null. listRestoreTasks turns a missing list into an empty one instead.
        QueryRestoreTaskParam queryParam = QueryRestoreTaskParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .statusList(statusList)
                .pageable(pageable)
                .backupClusterNameList(backupClusterNameList)
                .restoreClusterNameList(restoreClusterNameList)
                .build();
        return ResponseBuilder.paginated(proxyBackupImpl.listSamplingInspectRestoreTasks(queryParam));
    }

    @ApiOperation(summary = "启动抽检策略", description = "访问权限：'CLUSTER','*','BACKUP','*','UPDATE'")
    @PostMapping(value = "/backup/config/samplingInspectStrategies/{id:[\\d]+}/start")
    @InnerEvaluate
    public SuccessResponse<BackupCommonResponse> startSamplingInspectStrategy(
            @Parameter(description = "抽检策略ID", required = true) @PathVariable("id") long id) {
        // Starting needs update rights on the stored restore cluster and all stored source
        // clusters.
        OcpBackupSamplingInspectConfig samplingInspect = globalBackupImpl.getSamplingInspectStrategyById(id);
        checkResourcesUpdateAccessible(new ObBackupObject(samplingInspect.getRestoreClusterId()));
        backupAuthorizationHelper.checkResourcesAccessible(
                samplingInspect.getOcpBackupObjects().stream().map(OcpBackupObject::getClusterId)
                        .collect(Collectors.toList()), "CLUSTER:UPDATE");
        return ResponseBuilder.single(globalBackupImpl.startSamplingInspectStrategy(id));
    }

    @ApiOperation(summary = "暂停抽检策略", description = "访问权限：'CLUSTER','*','BACKUP','*','UPDATE'")
    @PostMapping(value = "/backup/config/samplingInspectStrategies/{id:[\\d]+}/stop")
    @InnerEvaluate
    public SuccessResponse<BackupCommonResponse> stopSamplingInspectStrategy(
            @Parameter(description = "抽检策略ID", required = true) @PathVariable("id") long id) {
        // Stopping is guarded the same way as starting, using the strategy's stored clusters.
        OcpBackupSamplingInspectConfig samplingInspect = globalBackupImpl.getSamplingInspectStrategyById(id);
        checkResourcesUpdateAccessible(new ObBackupObject(samplingInspect.getRestoreClusterId()));
        backupAuthorizationHelper.checkResourcesAccessible(
                samplingInspect.getOcpBackupObjects().stream().map(OcpBackupObject::getClusterId)
                        .collect(Collectors.toList()), "CLUSTER:UPDATE");
        return ResponseBuilder.single(globalBackupImpl.stopSamplingInspectStrategy(id));
    }

    // OCP备份恢复核心指标
    @ApiOperation(summary = "备份恢复核心指标接口", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/overview")
    @InnerEvaluate
    public SuccessResponse<BackupOverview> getOverview() {
        // Takes no parameters; the service assembles the whole overview.
        return ResponseBuilder.single(globalBackupImpl.getOverview());
    }

    @ApiOperation(summary = "查看拥有权限的所有集群的备份恢复告警", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/alarms")
    @InnerEvaluate
    public SuccessResponse<BackupAlarmStatics> listAlarms(
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "告警状态") @Schema(allowableValues = "Active, Inactive, Silenced, Inhibited") @Valid @RequestParam(value = "status",
                            required = false) String status,
            @Parameter(description = "告警类型") @Valid @RequestParam(value = "alarmType",
                    required = false) String alarmType,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "activeAt",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // The status text is converted with OcpAlarmStatus.fromValue before the query is built.
        // The advertised values are Active, Inactive, Silenced and Inhibited. The pageable
        // defaults to activeAt, newest first.
        QueryAlarmParam param = QueryAlarmParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .alarmType(alarmType)
                .pageable(pageable).status(OcpAlarmStatus.fromValue(status)).build();
        return ResponseBuilder.single(backupCommonService.listAlarms(param));
    }

    @ApiOperation(summary = "查看拥有权限的所有集群的备份恢复告警历史数据", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/alarms/history")
    @InnerEvaluate
    public SuccessResponse<BackupAlarmStatics> listHistoryAlarms(
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "告警状态") @Schema(allowableValues = "Active, Inactive, Silenced, Inhibited") @Valid @RequestParam(value = "status",
                            required = false) String status,
            @Parameter(description = "告警类型") @Valid @RequestParam(value = "alarmType",
                    required = false) String alarmType,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "activeAt",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // Builds the same query as listAlarms but sends it to the service's alarm history method.
        QueryAlarmParam param = QueryAlarmParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .alarmType(alarmType)
                .pageable(pageable).status(OcpAlarmStatus.fromValue(status)).build();
        return ResponseBuilder.single(backupCommonService.listAlarmHistory(param));
    }

    @ApiOperation(summary = "查看所有集群的存储容量趋势", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/monitor/storage/stats")
    @InnerEvaluate
    public SuccessResponse<ObStorageTrend> queryStorageTrend(
            @RequestParam(value = "startTime", required = true) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = true) OffsetDateTime endTime,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "collectTime",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // Both times are required here, unlike the other listings. The pageable defaults to
        // collectTime, newest first, and is passed along with them.
        return ResponseBuilder
                .single(proxyBackupImpl.queryAllClustersStorageTrend(startTime, endTime, pageable));
    }

    @ApiOperation(summary = "查看所有集群的数据备份任务", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/task/dataBackupTasks")
    @InnerEvaluate
    public PaginatedResponse<DataBackupHistoryWrapperTask> listDataBackupTasks(
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @RequestParam(value = "clusterName", required = false) String clusterNameLike,
            @Parameter(description = "任务状态") @Valid @RequestParam(value = "status",
                    required = false) List<DataBackupTaskStatus> statusList,
            @Parameter(description = "集群ID") @Valid @RequestParam(value = "clusterId",
                    required = false) Long clusterId,
            @Parameter(description = "数据备份集ID") @Valid @RequestParam(value = "backupSetId",
                    required = false) Long backupSetId,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "startTime",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // A cluster id, when present, becomes a checked backup object through buildBackupObject,
        // so filtering by a cluster needs read rights on it. Without one, the filter is null and
        // no check runs. A missing status list becomes an empty list, so the service never
        // receives null for it.
        QueryDataBackupTaskParam queryParam = QueryDataBackupTaskParam.builder()
                .obBackupObject(
                        ObjectUtils.isNotEmpty(clusterId) ? buildBackupObject(clusterId, null) : null)
                .backupSetId(ObjectUtils.isNotEmpty(backupSetId) ? backupSetId : null)
                .startTime(startTime)
                .endTime(endTime)
                .clusterNameLike(clusterNameLike)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .build();
        return ResponseBuilder.paginated(proxyBackupImpl.listDataBackupTasks(queryParam));
    }

    @ApiOperation(summary = "按租户查看所有集群的数据备份任务采集统计", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/task/collect/statistics")
    @InnerEvaluate
    public PaginatedResponse<DataBackupHistoryWrapperTask> listDataBackupTaskCollectStatistics(
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @RequestParam(value = "clusterName", required = false) String clusterNameLike,
            @Parameter(description = "任务状态") @Valid @RequestParam(value = "status",
                    required = false) List<DataBackupTaskStatus> statusList,
            @Parameter(description = "集群ID") @Valid @RequestParam(value = "clusterId",
                    required = false) Long clusterId,
            @Parameter(description = "数据备份集ID") @Valid @RequestParam(value = "backupSetId",
                    required = false) Long backupSetId,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "startTime",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // Built exactly like the data backup task query, with the same defaults and cluster check;
        // only the service method differs.
        QueryDataBackupTaskParam queryParam = QueryDataBackupTaskParam.builder()
                .obBackupObject(
                        ObjectUtils.isNotEmpty(clusterId) ? buildBackupObject(clusterId, null) : null)
                .backupSetId(ObjectUtils.isNotEmpty(backupSetId) ? backupSetId : null)
                .startTime(startTime)
                .endTime(endTime)
                .clusterNameLike(clusterNameLike)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .build();
        return ResponseBuilder
                .paginated(proxyBackupImpl.listDataBackupTaskCollectStatistics(queryParam));
    }

    @ApiOperation(summary = "查看所有集群的数据二次备份任务", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/secondaryBackup/data/tasks")
    @InnerEvaluate
    public PaginatedResponse<DataSecondaryBackupTask> listDataSecondaryBackupTasks(
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @RequestParam(value = "clusterName", required = false) String clusterNameLike,
            @Parameter(description = "任务状态") @Valid @RequestParam(value = "status",
                    required = false) List<DataSecondaryBackupStatus> statusList,
            @Parameter(description = "集群ID") @Valid @RequestParam(value = "clusterId",
                    required = false) Long clusterId,
            @Parameter(description = "数据备份集ID") @Valid @RequestParam(value = "backupSetId",
                    required = false) Long backupSetId,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "startTime",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // Follows the same filter rules as the data backup listing, including the cluster read
        // check and the empty-list default, but sends the query to the secondary backup service.
        QueryDataSecondaryBackupTaskParam queryParam = QueryDataSecondaryBackupTaskParam.builder()
                .obBackupObject(
                        ObjectUtils.isNotEmpty(clusterId) ? buildBackupObject(clusterId, null) : null)
                .backupSetId(ObjectUtils.isNotEmpty(backupSetId) ? backupSetId : null)
                .startTime(startTime)
                .endTime(endTime)
                .clusterNameLike(clusterNameLike)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .build();
        return ResponseBuilder
                .paginated(physicalSecondaryBackupService.listDataSecondaryBackupTasks(queryParam));
    }

    @ApiOperation(summary = "查看所有集群的日志备份任务", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/task/logBackupTasks")
    @InnerEvaluate
    public PaginatedResponse<LogBackupWrapperTask> listLogBackupTasks(
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @RequestParam(value = "clusterName", required = false) String clusterNameLike,
            @Parameter(description = "任务状态") @Valid @RequestParam(value = "status",
                    required = false) List<LogBackupTaskStatus> statusList,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "checkpoint",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // Has no cluster id filter, only the name pattern. The default sort is checkpoint, newest
        // first, and a missing status list becomes empty.
        QueryLogBackupTaskParam queryParam = QueryLogBackupTaskParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .clusterNameLike(clusterNameLike)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .build();
        return ResponseBuilder.paginated(proxyBackupImpl.listLogBackupTasks(queryParam));
    }

    @ApiOperation(summary = "查看所有集群的日志二次备份任务", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/secondaryBackup/log/tasks")
    @InnerEvaluate
    public PaginatedResponse<LogSecondaryBackupTask> listLogSecondaryBackupTasks(
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @RequestParam(value = "clusterName", required = false) String clusterNameLike,
            @Parameter(description = "任务状态") @Valid @RequestParam(value = "status",
                    required = false) List<LogSecondaryBackupStatus> statusList,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "status",
                    direction = Sort.Direction.ASC) Pageable pageable) {
        // Defaults to sorting by status ascending rather than by a time field.
        QueryLogSecondaryBackupTaskParam queryParam = QueryLogSecondaryBackupTaskParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .clusterNameLike(clusterNameLike)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .build();
        return ResponseBuilder
                .paginated(physicalSecondaryBackupService.listLogSecondaryBackupTasks(queryParam));
    }

    @ApiOperation(summary = "查看所有集群的清理过期数据任务", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/task/cleanExpirationDataTasks")
    @InnerEvaluate
    public PaginatedResponse<ObClusterExpirationDataCleanTask> listCleanExpirationDataTasks(
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @RequestParam(value = "clusterName", required = false) String clusterNameLike,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "startTime",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // Has no status filter: only the time range, the cluster name pattern and paging.
        QueryCleanExpirationDataTaskParam queryParam = QueryCleanExpirationDataTaskParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .clusterNameLike(clusterNameLike)
                .pageable(pageable)
                .build();
        return ResponseBuilder.paginated(proxyBackupImpl.listCleanExpirationDataTasks(queryParam));
    }

    @ApiOperation(summary = "查看恢复任务", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/task/restoreTasks")
    @InnerEvaluate
    public PaginatedResponse<RestoreHistoryTask> listRestoreTasks(
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "备份集群名筛选列表") @Valid @RequestParam(value = "backupClusterName",
                    required = false) List<String> backupClusterNameList,
            @Parameter(description = "恢复集群名筛选列表") @Valid @RequestParam(value = "restoreClusterName",
                    required = false) List<String> restoreClusterNameList,
            @Parameter(description = "任务状态") @RequestParam(value = "status",
                    required = false) List<String> statusList,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "createTime",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // A missing status list becomes an empty list, while both cluster name lists are passed as
        // given and may be null.
        QueryRestoreTaskParam queryParam = QueryRestoreTaskParam.builder()
                .startTime(startTime)
                .endTime(endTime)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .backupClusterNameList(backupClusterNameList)
                .restoreClusterNameList(restoreClusterNameList)
                .build();
        return ResponseBuilder.paginated(proxyBackupImpl.listRestoreTasks(queryParam));
    }

    @ApiOperation(summary = "发起日志备份", description = "访问权限：'CLUSTER','*','BACKUP','*','CREATE'")
    @PostMapping(value = "/backup/task/logBackup/start")
    @InnerEvaluate
    public SuccessResponse<BackupCommonResponse> startLogBackup(
            @Valid @RequestBody ObBackupObject obBackupObject) {
        // Re-runs read checks on the body's cluster and tenant, then requires update rights on the
        // same target. The body object itself is what the service receives.
        rebuildBackupObject(obBackupObject);
        checkResourcesUpdateAccessible(obBackupObject);
        return ResponseBuilder.single(proxyBackupImpl.startLogBackup(obBackupObject));
    }

    @ApiOperation(summary = "停止日志备份", description = "访问权限：'CLUSTER','*','BACKUP','*','UPDATE'")
    @PostMapping(value = "/backup/task/logBackup/stop")
    @InnerEvaluate
    public SuccessResponse<BackupCommonResponse> stopLogBackup(
            @Valid @RequestBody ObBackupObject obBackupObject) {
        // Guarded exactly like starting a log backup: read checks through the rebuild, then the
        // update check.
        rebuildBackupObject(obBackupObject);
        checkResourcesUpdateAccessible(obBackupObject);
        return ResponseBuilder.single(proxyBackupImpl.stopLogBackup(obBackupObject));
    }

    @ApiOperation(summary = "暂停日志备份", description = "访问权限：'CLUSTER','*','BACKUP','*','UPDATE'")
    @PostMapping(value = "/backup/task/logBackup/suspend")
    @InnerEvaluate
    public SuccessResponse<BackupCommonResponse> suspendLogBackup(
            @Valid @RequestBody ObBackupObject obBackupObject) {
        rebuildBackupObject(obBackupObject);
        checkResourcesUpdateAccessible(obBackupObject);
        return ResponseBuilder.single(proxyBackupImpl.suspendLogBackup(obBackupObject));
    }

    @ApiOperation(summary = "启用日志备份", description = "访问权限：'CLUSTER','*','BACKUP','*','UPDATE'")
    @PostMapping(value = "/backup/task/logBackup/resume")
    @InnerEvaluate
    public SuccessResponse<BackupCommonResponse> resumeLogBackup(
            @Valid @RequestBody ObBackupObject obBackupObject) {
        rebuildBackupObject(obBackupObject);
        checkResourcesUpdateAccessible(obBackupObject);
        return ResponseBuilder.single(proxyBackupImpl.resumeLogBackup(obBackupObject));
    }

    @ApiOperation(summary = "数据备份预检查", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @PostMapping(value = "/backup/check")
    @InnerEvaluate
    @AuditIgnore
    public SuccessResponse<DataBackupPreCheckResult> dataBackupPreCheck(@Valid @RequestBody DataBackupPreCheckParam dataBackupPreCheckParam) {
        // The pre-check uses the backup object from the request as sent and runs only the update
        // check on it.
        checkResourcesUpdateAccessible(dataBackupPreCheckParam.getObBackupObject());
        return ResponseBuilder.single(proxyBackupImpl.dataBackupPreCheck(dataBackupPreCheckParam));
    }

    @ApiOperation(summary = "发起数据备份", description = "访问权限：'CLUSTER',#id,'BACKUP','*','CREATE'")
    @PostMapping(value = "/backup/backupNow")
    @InnerEvaluate
    public SuccessResponse<BackupCommonResponse> backupNow(
            @Valid @RequestBody BackupNowParam backupNowParam) {
        // The body's backup object is replaced by one rebuilt from its cluster and tenant ids
        // after read checks. The update check then runs on the rebuilt object before the backup is
        // requested.
        backupNowParam.setObBackupObject(rebuildBackupObject(backupNowParam.getObBackupObject()));
        checkResourcesUpdateAccessible(backupNowParam.getObBackupObject());
        return ResponseBuilder.single(proxyBackupImpl.backupNow(backupNowParam));
    }

    @ApiOperation(summary = "查询立即备份的支持能力", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping(value = "/backup/ability")
    @InnerEvaluate
    public SuccessResponse<ObBackupAbility> getObBackupAbility(
            @RequestParam("clusterId") Long clusterId) {
        // The cluster id is required and is checked for read access through buildBackupObject
        // before its abilities are queried.
        return ResponseBuilder
                .single(proxyBackupImpl.getObBackupAbility(buildBackupObject(clusterId, null)));
    }

    @ApiOperation(summary = "查询可发起备份的租户列表", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/tenants")
    @InnerEvaluate
    public IterableResponse<ObBackupTenant> listBackupTenants(
            @RequestParam(value = "clusterId", required = false) Long clusterId) {
        // clusterId is optional. Access keys are masked in each returned tenant, one element at a
        // time, before the list is returned.
        List<ObBackupTenant> obBackupTenants = globalBackupImpl.listBackupTenants(clusterId);
        obBackupTenants.forEach(backupParamSecurityUtils::accessKeyDesensitize);
        return ResponseBuilder.iterable(obBackupTenants);
    }

    @ApiOperation(summary = "取消恢复任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','CREATE'")
    @PostMapping(value = "/backup/task/restore/cancel")
    @InnerEvaluate
    public NoDataResponse cancelRestoreTask(
            @RequestParam("taskId") @Parameter(description = "恢复任务ID") Long taskId,
            @RequestParam("clusterId") @Parameter(description = "恢复任务中的备份集群ID") Long clusterId,
            @RequestParam(value = "tenantId",
                    required = false) @Parameter(description = "恢复任务中的备份租户ID") Long tenantId) {
        // The dimension is set to CLUSTER even when a tenant id is given, but the rights check
        // still follows the tenant id. Cluster 7 with tenant 42 therefore needs TENANT:UPDATE on
        // 42.
        ObBackupObject obBackupObject = new ObBackupObject(clusterId, tenantId);
        obBackupObject.setBackupDimension(BackupDimension.CLUSTER);
        checkResourcesUpdateAccessible(obBackupObject);
        proxyBackupImpl.cancelRestoreTask(obBackupObject, taskId);
        return ResponseBuilder.noData();
    }

    @Published(since = "4.5.1")
    @ApiOperation(summary = "解析全局备份信息", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @PostMapping(value = "/backup/info")
    @InnerEvaluate
    public IterableResponse<ObClusterBackupInfo> parseObBackupInfo(
            @Parameter(description = "解析全局备份信息参数") @Valid @RequestBody ParseObBackupInfoParam parseObBackupInfoParam,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @RequestParam(value = "timeScopeType",
                    required = false) ObQueryTimeScopeType timeScopeType) {
        // Host rights are checked before the storage is normalized, so a request naming a host the
        // caller cannot read fails before any access key is decrypted.
        checkOfflineStorageHostsAccessible(parseObBackupInfoParam.getHostIdList(),
                parseObBackupInfoParam.getLogHostIdList());
        ObBackupServiceStorageConfig storageConfig = normalizeOfflineStorageConfig(
                parseObBackupInfoParam.getStorageId(), parseObBackupInfoParam.getObBackupStorageBaseInfo(),
                parseObBackupInfoParam.getLogStorageMode(), parseObBackupInfoParam.getLogBackupStorageBaseInfo());
        // The resolved log mode and log info are copied back, so the parse works from the
        // normalized storage rather than the raw request fields.
        parseObBackupInfoParam.setLogStorageMode(storageConfig.getLogStorageMode());
        parseObBackupInfoParam.setLogBackupStorageBaseInfo(storageConfig.getLogBackupStorageBaseInfo());
        // QueryTimeScope.normalized combines the optional start, end and scope type into the one
        // scope passed to the parse.
        return ResponseBuilder.iterable(proxyBackupImpl.parseObBackupInfo(parseObBackupInfoParam,
                QueryTimeScope.normalized(startTime, endTime, timeScopeType)));
    }

    @Published(since = "4.5.1")
    @ApiOperation(summary = "发起租户恢复", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @PostMapping(value = "/backup/restore")
    @InnerEvaluate
    public SuccessResponse<BackupCommonResponse> restore(
            @Parameter(description = "租户恢复模型", required = true) @Valid @RequestBody RestoreTenantParam param) {
        // Only OFFLINE tenants go through storage normalization. For other statuses, the offline
        // parameter object is not touched.
        if (param.getBackupTenantStatus() == BackupTenantStatus.OFFLINE) {
            normalizeOfflineRestoreStorage(param.getRestoreOfflineTenantRequiredParam());
        }
        // The restore job id is the only part of the returned info that reaches the response.
        RestoreTenantInfo restoreTenantInfo = proxyBackupImpl.restore(param);
        // The response holds one RESTORE result listing that job id, with its flag fixed at true.
        // This line is reached only after restore has returned.
        return ResponseBuilder.single(BackupCommonResponse.builder()
                .obBackupTaskType(ObBackupTaskType.RESTORE)
                .backupObjectOpsResultList(Collections
                        .singletonList(new BackupObjectOpsResult(true, Collections
                                .singletonList(restoreTenantInfo.getRestoreJobId()))))
                .build());
    }

    @Published(since = "4.3.0")
    @ApiOperation(summary = "发起恢复预览", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @PostMapping(value = "/backup/restore/preview")
    @InnerEvaluate
    public IterableResponse<ObRestorePreviewItem> startRestorePreview(
            @Parameter(description = "租户恢复模型", required = true) @Valid @RequestBody RestoreTenantParam param) {
        // Normalizes offline storage the same way as restore, so a preview and a later restore of
        // the same request read the same resolved storage settings.
        if (param.getBackupTenantStatus() == BackupTenantStatus.OFFLINE) {
            normalizeOfflineRestoreStorage(param.getRestoreOfflineTenantRequiredParam());
        }
        return ResponseBuilder.iterable(proxyBackupImpl.restorePreview(param));
    }

    @Published(since = "4.3.0")
    @ApiOperation(summary = "加载需要恢复数据的路径", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @PostMapping(value = "/backup/restore/addRestoreSource")
    @InnerEvaluate
    public NoDataResponse addRestoreSource(
            @Parameter(description = "恢复集群ID") @RequestParam("restoreClusterId") long restoreClusterId,
            @Parameter(description = "恢复数据路径列表") @RequestParam("restoreSources") @NotEmpty @ListParamValid(regexp = "^(file|oss|cos|obs|s3)://(/?)(.*?)/(.*)$"
            ) List<String> restoreSources) {
        // Each entry must match the pattern given to @ListParamValid: a scheme among file, oss,
        // cos, obs and s3, then "://", an optional extra slash, and a path with at least one more
        // slash. @NotEmpty rejects an empty list. Update rights on the restore cluster are
        // required before the sources are added.
        checkResourcesUpdateAccessible(new ObBackupObject(Long.valueOf(restoreClusterId)));
        proxyBackupImpl.addRestoreSources(restoreClusterId, restoreSources);
        return ResponseBuilder.noData();
    }

    @Published(since = "4.3.0")
    @ApiOperation(summary = "撤销加载的数据路径", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @PostMapping(value = "/backup/restore/clearRestoreSource")
    @InnerEvaluate
    public NoDataResponse clearRestoreSource(
            @Parameter(description = "恢复集群ID") @RequestParam("restoreClusterId") long restoreClusterId) {
        // Clearing needs the same update rights on the restore cluster as adding.
        checkResourcesUpdateAccessible(new ObBackupObject(Long.valueOf(restoreClusterId)));
        proxyBackupImpl.clearRestoreSource(restoreClusterId);
        return ResponseBuilder.noData();
    }

    // 服务安装等

    @ApiOperation(summary = "安装组件服务", description = "访问权限：'CLUSTER','*','BACKUP','*','CREATE'")
    @PostMapping("/backup/services")
    @InnerEvaluate
    public IterableResponse<TaskInstance> installBackupRestoreService(
            @Parameter(description = "备份恢复服务模型", required = true) @Valid @RequestBody BackupRestoreAgentServiceConfigParam param) {
        // Installing needs HOST:UPDATE on every target host. When storage parameters are present,
        // their access key is decrypted with a null storage id before the agent manager receives
        // them.
        backupAuthorizationHelper.checkResourcesAccessible(param.getHostIdList(), "HOST:UPDATE");
        if (param.getObBackupStorageParam() != null) {
            backupParamSecurityUtils.decryptAccessKeyIfNeed(null,
                    param.getObBackupStorageParam().getObBackupStorageBaseInfo());
        }
        return ResponseBuilder.iterable(backupAgentImpl.installBackupRestoreAgentService(param));
    }

    @ApiOperation(summary = "查询组件服务", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping(value = "/backup/services")
    @InnerEvaluate
    public PaginatedResponse<BackupRestoreAgentServiceInfo> listBackupRestoreServices(
            @Parameter(description = "服务类型筛选列表") @Valid @RequestParam(value = "agentType",
                    required = false) List<AgentType> agentTypeList,
            @Parameter(description = "服务状态筛选列表") @Valid @RequestParam(value = "agentServiceStatus",
                    required = false) List<AgentServiceStatus> agentServiceStatusList) {
        // Lists services with optional type and status filters; both lists may be null.
        Page<BackupRestoreAgentServiceInfo> serviceInfos =
                backupAgentImpl.listBackupRestoreAgentServices(agentTypeList, agentServiceStatusList);
        // Each service's storage base info is masked before the page is returned.
        serviceInfos.stream().forEach(serviceInfo -> backupParamSecurityUtils.accessKeyDesensitize(
                serviceInfo.getObBackupStorageConfig().getObBackupStorageBaseInfo()));
        return ResponseBuilder.paginated(serviceInfos);
    }

    @ApiOperation(summary = "向备份恢复服务中添加机器", description = "访问权限：'CLUSTER','*','BACKUP','*','UPDATE'")
    @PostMapping("/backup/services/{id:[\\d]+}/machines")
    @InnerEvaluate
    public IterableResponse<TaskInstance> addBackupRestoreMachines(
            @Parameter(description = "服务ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "主机ID列表") @Valid @RequestBody List<Long> hostIdList) {
        // Update rights are checked on the hosts being added, taken from the request body.
        backupAuthorizationHelper.checkResourcesAccessible(hostIdList, "HOST:UPDATE");
        return ResponseBuilder.iterable(backupAgentImpl.addBackupRestoreMachines(id, hostIdList));
    }

    @ApiOperation(summary = "升级服务版本", description = "访问权限：'CLUSTER','*','BACKUP','*','UPDATE'")
    @PostMapping("/backup/services/{id:[\\d]+}/upgrade")
    @InnerEvaluate
    public IterableResponse<TaskInstance> upgradeBackupRestoreService(
            @Parameter(description = "服务ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "RPM安装包版本", required = true) @RequestParam(
                    "rpmVersion") String rpmVersion) {
        // The stored service is fetched first so the check covers its current hosts. A service on
        // hosts 10 and 11 needs HOST:UPDATE on both before it can be upgraded to rpmVersion.
        BackupRestoreAgentServiceInfo result = backupAgentImpl.getBackupRestoreAgentService(id);
        backupAuthorizationHelper.checkResourcesAccessible(
                result.getHostList().stream().map(BackupHost::getHostId).collect(Collectors.toList()),
                "HOST:UPDATE");
        return ResponseBuilder.iterable(backupAgentImpl.upgradeBackupRestoreAgentService(id, rpmVersion));
    }

    @ApiOperation(summary = "更新服务配置", description = "访问权限：'CLUSTER','*','BACKUP','*','UPDATE'")
    @PostMapping("/backup/services/{id:[\\d]+}/configuration")
    @InnerEvaluate
    public SuccessResponse<BackupAgentOpsResponse> updateBackupRestoreServiceConfig(
            @Parameter(description = "服务ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "备份恢复服务模型", required = true) @Valid @RequestBody BackupRestoreAgentServiceConfigParam param) {
        // Rights come from the service's stored hosts, as for upgrade, before the new
        // configuration is passed on.
        BackupRestoreAgentServiceInfo result = backupAgentImpl.getBackupRestoreAgentService(id);
        backupAuthorizationHelper.checkResourcesAccessible(
                result.getHostList().stream().map(BackupHost::getHostId).collect(Collectors.toList()),
                "HOST:UPDATE");
        return ResponseBuilder
                .single(backupAgentImpl.updateBackupRestoreAgentServiceConfig(id, param));
    }

    @ApiOperation(summary = "删除服务", description = "访问权限：'CLUSTER','*','BACKUP','*','DELETE'")
    @DeleteMapping("/backup/services/{id:[\\d]+}")
    @InnerEvaluate
    public SuccessResponse<BackupAgentOpsResponse> deleteBackupRestoreService(
            @Parameter(description = "服务ID", required = true) @PathVariable("id") long id) {
        // Deletion needs update rights on every host the stored service lists.
        BackupRestoreAgentServiceInfo result = backupAgentImpl.getBackupRestoreAgentService(id);
        backupAuthorizationHelper.checkResourcesAccessible(
                result.getHostList().stream().map(BackupHost::getHostId).collect(Collectors.toList()),
                "HOST:UPDATE");
        return ResponseBuilder.single(backupAgentImpl.deleteBackupRestoreAgentService(id));
    }

    @ApiOperation(summary = "查看服务详情", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping("/backup/services/{id:[\\d]+}")
    @InnerEvaluate
    public SuccessResponse<BackupRestoreAgentServiceInfo> getBackupRestoreService(
            @Parameter(description = "服务ID", required = true) @PathVariable("id") long id) {
        // Viewing needs only HOST:READ on the service's stored hosts.
        BackupRestoreAgentServiceInfo result = backupAgentImpl.getBackupRestoreAgentService(id);
        backupAuthorizationHelper.checkResourcesAccessible(
                result.getHostList().stream().map(BackupHost::getHostId).collect(Collectors.toList()),
                "HOST:READ");
        // The access key is masked on the fetched object before it is returned.
        backupParamSecurityUtils.accessKeyDesensitize(
                result.getObBackupStorageConfig().getObBackupStorageBaseInfo());
        return ResponseBuilder.single(result);
    }

    @ApiOperation(summary = "启动某台机器上的服务", description = "访问权限：'CLUSTER','*','BACKUP','*','UPDATE'")
    @PostMapping("/backup/services/{id:[\\d]+}/machines/{hostId:[\\d]+}/start")
    @InnerEvaluate
    public SuccessResponse<TaskInstance> startBackupRestoreService(
            @Parameter(description = "服务ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "主机ID", required = true) @PathVariable("hostId") long hostId) {
        // Checks update rights on the single host named in the path.
        backupAuthorizationHelper.checkResourcesAccessible(hostId, "HOST:UPDATE");
        // The host is wrapped in a one-element list, and the first returned task is the answer. If
        // the agent manager returned an empty list, get(0) would throw IndexOutOfBoundsException.
        return ResponseBuilder.single(backupAgentImpl
                .startBackupRestoreAgentService(id, Arrays.asList(hostId)).get(0));
    }

    @ApiOperation(summary = "停止某台机器上的服务", description = "访问权限：'CLUSTER','*','BACKUP','*','UPDATE'")
    @PostMapping("/backup/services/{id:[\\d]+}/machines/{hostId:[\\d]+}/stop")
    @InnerEvaluate
    public SuccessResponse<TaskInstance> stopBackupRestoreService(
            @Parameter(description = "服务ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "主机ID", required = true) @PathVariable("hostId") long hostId) {
        // Same single-host pattern as starting: HOST:UPDATE on the path host, then the first task
        // from a one-host request.
        backupAuthorizationHelper.checkResourcesAccessible(hostId, "HOST:UPDATE");
        return ResponseBuilder.single(backupAgentImpl
                .stopBackupRestoreAgentService(id, Arrays.asList(hostId)).get(0));
    }

    @ApiOperation(summary = "卸载某台机器上的服务", description = "访问权限：'CLUSTER','*','BACKUP','*','UPDATE'")
    @PostMapping("/backup/services/{id:[\\d]+}/machines/{hostId:[\\d]+}/uninstall")
    @InnerEvaluate
    public SuccessResponse<TaskInstance> uninstallBackupRestoreService(
            @Parameter(description = "服务ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "主机ID", required = true) @PathVariable("hostId") long hostId) {
        // Same single-host pattern as starting, for uninstalling on the path host.
        backupAuthorizationHelper.checkResourcesAccessible(hostId, "HOST:UPDATE");
        return ResponseBuilder.single(backupAgentImpl
                .uninstallBackupRestoreAgentService(id, Arrays.asList(hostId)).get(0));
    }

    @ApiOperation(summary = "重启某台机器上的服务", description = "访问权限：'CLUSTER','*','BACKUP','*','UPDATE'")
    @PostMapping("/backup/services/{id:[\\d]+}/machines/{hostId:[\\d]+}/restart")
    @InnerEvaluate
    public SuccessResponse<TaskInstance> restartBackupRestoreService(
            @Parameter(description = "服务ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "主机ID", required = true) @PathVariable("hostId") long hostId) {
        // Same single-host pattern as starting, for restarting on the path host.
        backupAuthorizationHelper.checkResourcesAccessible(hostId, "HOST:UPDATE");
        return ResponseBuilder.single(backupAgentImpl
                .restartBackupRestoreAgentService(id, Arrays.asList(hostId)).get(0));
    }

    @ApiOperation(summary = "查询存储高级配置", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/backup/storage/advanced-configs")
    @InnerEvaluate
    public SuccessResponse<List<BackupAdvancedConfigResp>> getObBackupAdvancedConfigs(
            QueryBackupAdvancedConfigsParam param) {
        // param has no binding annotation, so Spring binds it from request parameters by property
        // name. Its cluster id must pass CLUSTER:READ before the configs are fetched.
        backupAuthorizationHelper.checkResourcesAccessible(param.getClusterId(), "CLUSTER:READ");
        List<BackupAdvancedConfigResp> configs = backupCommonService.getObBackupAdvancedConfigs(param);
        return ResponseBuilder.single(configs);
    }

    @ApiOperation(summary = "查询离线恢复存储高级配置", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @GetMapping("/backup/restore/storage/advanced-configs")
    @InnerEvaluate
    public SuccessResponse<List<BackupAdvancedConfigResp>> getOfflineRestoreAdvancedConfigs(
            @RequestParam("storageType") BackupStorageType storageType) {
        // Takes only a storage type; no cluster or host is involved, and no resource check runs
        // before the service call.
        return ResponseBuilder.single(backupCommonService.getOfflineRestoreAdvancedConfigs(storageType));
    }
}
