/*
 * Exposes cluster-scoped backup and restore REST endpoints. Each handler turns the numeric path id
 * into an ObBackupObject or a query parameter object and delegates to one of four backup services,
 * then wraps the result with ResponseBuilder. Most endpoints are gated by a PreAuthorize check on
 * the path cluster id. The two restore endpoints carry InnerEvaluate instead, and for offline
 * tenants they first run normalizeOfflineRestoreStorage, which resolves and validates log storage
 * and writes it back into the request. Strategy endpoints rebind any body-supplied backup objects
 * to the path cluster, decrypt access keys on create and mask them on read.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.backup.BackupCommonService;
import com.veldevel.ocp.backup.enums.BackupTenantStatus;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.enums.DataSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.enums.ObBackupTaskType;
import com.veldevel.ocp.backup.enums.ObQueryTimeScopeType;
import com.veldevel.ocp.backup.enums.RetainMode;
import com.veldevel.ocp.backup.internal.facadeimpl.global.GlobalBackupServiceImpl;
import com.veldevel.ocp.backup.internal.facadeimpl.physical.PhysicalSecondaryBackupServiceImpl;
import com.veldevel.ocp.backup.internal.facadeimpl.proxy.ProxyBackupServiceImpl;
import com.veldevel.ocp.backup.internal.helper.BackupAuthorizationHelper;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.utils.BackupParamSecurityUtils;
import com.veldevel.ocp.backup.model.ObBackupAbility;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.RestoreDetailHistoryTask;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ClusterBackupInfoDetail;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObClusterExpirationDataCleanTask;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.request.DataBackupPreCheckParam;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.QueryAlarmParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupDataSetParam;
import com.veldevel.ocp.backup.model.dto.request.QueryCleanExpirationDataTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantParam;
import com.veldevel.ocp.backup.model.dto.response.BackupAlarmStatics;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.BackupDataSet;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;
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
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.InnerEvaluate;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every route matches only an all-digit id through the {id:[\d]+} pattern, so a non-numeric path
 * segment never reaches these handlers. The AuditResource annotation tags handled calls as
 * backup/restore events on a cluster resource; dataBackupPreCheck opts out through AuditIgnore.
 */
@RestController
@RequestMapping("/api/v2")
@Tag(name = "ObClusterBackup", description = "OB集群备份恢复")
@AuditResource(eventType = EventType.BACKUP_RESTORE, resourceType = ResourceType.OB_CLUSTER)
public class ObClusterBackupController {

    /**
     * Handles most per-cluster operations: pre-check, immediate backup, ability, restore, restore
     * preview, task listings, storage trend, log piece switch, destination, file cleanup and
     * building backup objects from cluster and tenant ids.
     */
    @Autowired
    private ProxyBackupServiceImpl proxyBackupImpl;

    /**
     * Serves the overview, storage info, recent per-tenant backup tasks and backup data set
     * listing.
     */
    @Autowired
    private GlobalBackupServiceImpl globalBackupImpl;

    /**
     * Owns alarms and the backup strategy lifecycle: create, update, list, remove, and start or
     * stop of its schedule.
     */
    @Autowired
    private BackupCommonService backupCommonService;

    @Autowired
    private PhysicalSecondaryBackupServiceImpl physicalSecondaryBackupService;

    /**
     * Decrypts incoming access keys before they are handed to services, and masks them in
     * strategies returned to callers.
     */
    @Autowired
    private BackupParamSecurityUtils backupParamSecurityUtils;

    @Autowired
    private BackupStorageConfigService backupStorageConfigService;

    /**
     * Used only by the offline-restore path, to check host read permission on the hosts named in
     * the request.
     */
    @Autowired
    private BackupAuthorizationHelper backupAuthorizationHelper;

    @Published(since = "3.1.2")
    @ApiOperation(summary = "查询集群的备份概况", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/overview")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterBackupInfoDetail> getBackupOverview(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id) {
        // The cluster-level ObBackupObject is built from the id alone, so the overview covers the
        // whole cluster rather than one tenant.
        return ResponseBuilder.single(
                globalBackupImpl.getClusterBackupDetailInfo(new ObBackupObject(id)));
    }

    @ApiOperation(summary = "查询集群的备份存储信息", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/storage")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ClusterBackupInfoDetail> getBackupStorageInfo(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id) {
        return ResponseBuilder.single(
                globalBackupImpl.getClusterBackupStorageInfo(new ObBackupObject(id)));
    }

    @ApiOperation(summary = "数据备份预检查", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @PostMapping("/ob/clusters/{id:[\\d]+}/backup/check")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    @AuditIgnore
    public SuccessResponse<DataBackupPreCheckResult> dataBackupPreCheck(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Valid @RequestBody DataBackupPreCheckParam dataBackupPreCheckParam) {
        // Any backup object sent in the body is overwritten with one built from the path id, so
        // the pre-check always targets the cluster in the URL.
        dataBackupPreCheckParam.setObBackupObject(new ObBackupObject(id));
        return ResponseBuilder.single(proxyBackupImpl.dataBackupPreCheck(dataBackupPreCheckParam));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "发起集群数据备份", description = "访问权限：'CLUSTER',#id,'BACKUP','*','CREATE'")
    @PostMapping("/ob/clusters/{id:[\\d]+}/backup/backupNow")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<BackupCommonResponse> backupNow(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Valid @RequestBody BackupNowParam backupNowParam) {
        // The body must carry an obBackupObject, because its tenant id is read here. Only that
        // tenant id is kept; the object is rebuilt from the path cluster id and that tenant id by
        // buildBackupObject.
        backupNowParam.setObBackupObject(
                proxyBackupImpl.buildBackupObject(id, backupNowParam.getObBackupObject().getTenantId()));
        return ResponseBuilder.single(proxyBackupImpl.backupNow(backupNowParam));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "查询集群立即备份的支持能力,包括组件是否安装，数据备份的支持方式等", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/ability")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ObBackupAbility> getBackupAbility(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id) {
        // Ability is asked for the cluster as a whole; no tenant id is involved.
        return ResponseBuilder.single(
                proxyBackupImpl.getObBackupAbility(new ObBackupObject(id)));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "解析集群备份信息", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/info")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ObClusterBackupInfo> parseBackupInfo(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @RequestParam(value = "timeScopeType", required = false) ObQueryTimeScopeType timeScopeType) {
        // All three time arguments are optional and are passed to QueryTimeScope.normalized as
        // received, so a missing start, end or scope type reaches it as null and the resolved
        // window is decided there.
        return ResponseBuilder.single(proxyBackupImpl.parseObClusterBackupInfo(
                new ObBackupObject(id),
                QueryTimeScope.normalized(startTime, endTime, timeScopeType)));
    }

    @Published(since = "3.1.2")
    @ApiOperation(summary = "发起租户恢复", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @PostMapping("/ob/clusters/{id:[\\d]+}/backup/restore")
    @InnerEvaluate
    public SuccessResponse<BackupCommonResponse> startRestoreTenant(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户恢复模型", required = true) @Valid @RequestBody RestoreTenantParam param) {
        // Normalization runs only when the request marks the tenant OFFLINE. Any other status
        // sends the param to restore unchanged, and the host permission check inside the helper is
        // skipped.
        if (param.getBackupTenantStatus() == BackupTenantStatus.OFFLINE) {
            normalizeOfflineRestoreStorage(param.getRestoreOfflineTenantRequiredParam());
        }
        // Restore starts with the param as mutated above. The response reports success with a
        // one-element list holding the returned restore job id, tagged with the RESTORE task type.
        RestoreTenantInfo restoreTenantInfo = proxyBackupImpl.restore(param);
        return ResponseBuilder.single(BackupCommonResponse.builder().obBackupTaskType(ObBackupTaskType.RESTORE)
                .backupObjectOpsResultList(Collections.singletonList(new BackupObjectOpsResult(true,
                        Collections.singletonList(restoreTenantInfo.getRestoreJobId()))))
                .build());
    }

    @Published(since = "4.3.0")
    @ApiOperation(summary = "发起恢复预览", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @PostMapping("/ob/clusters/{id:[\\d]+}/backup/restore/preview")
    @InnerEvaluate
    public IterableResponse<ObRestorePreviewItem> startRestorePreview(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户恢复模型", required = true) @Valid @RequestBody RestoreTenantParam param) {
        // Same offline normalization as startRestoreTenant, so a preview sees exactly the storage
        // settings that a real restore with the same body would use.
        if (param.getBackupTenantStatus() == BackupTenantStatus.OFFLINE) {
            normalizeOfflineRestoreStorage(param.getRestoreOfflineTenantRequiredParam());
        }
        // Preview items are returned as an iterable response rather than a single object.
        return ResponseBuilder.iterable(proxyBackupImpl.restorePreview(param));
    }

    /**
     * Resolves the effective log storage of an offline restore, writes it back to the param and checks
     * that the caller may read all involved hosts.
     */
    private void normalizeOfflineRestoreStorage(RestoreOfflineTenantRequiredParam param) {
        // A storage config is assembled from the request so the storage services can work on it.
        // After resolution, only the log storage mode and log storage info are copied back into
        // the param.
        ObBackupServiceStorageConfig storageConfig = ObBackupServiceStorageConfig.builder()
                .storageId(param.getStorageId())
                .obBackupStorageBaseInfo(param.getObBackupStorageBaseInfo())
                .logStorageMode(param.getLogStorageMode())
                .logBackupStorageBaseInfo(param.getLogBackupStorageBaseInfo())
                .build();
        // Decryption comes first so that normalization and resolution see usable access keys.
        backupParamSecurityUtils.decryptAccessKeyIfNeed(storageConfig);
        // Legacy log storage settings are normalized before validation, so the SAME_AS_DATA check
        // below judges the normalized form rather than the raw request.
        backupStorageConfigService.normalizeLegacyLogStorage(storageConfig);
        // When the mode is SAME_AS_DATA, no separate log storage info may be given. For example,
        // SAME_AS_DATA together with a non-null logBackupStorageBaseInfo fails with
        // BACKUP_COMMON_REQUEST_PARAMETER_INVALID naming logBackupStorageBaseInfo. Any other mode
        // passes this check regardless of the info.
        ExceptionUtils.require(
                storageConfig.getLogStorageMode() != LogStorageMode.SAME_AS_DATA
                        || storageConfig.getLogBackupStorageBaseInfo() == null,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "logBackupStorageBaseInfo");
        // Resolution may change both the mode and the log storage info on the config. That is why
        // the next check and the write-back both read from storageConfig rather than from the
        // param.
        backupStorageConfigService.resolveEffectiveLogStorage(storageConfig);
        // A resolved INDEPENDENT log storage is accepted only for PHYSICAL_BACKUP. For example,
        // INDEPENDENT with any other backup mode fails with
        // BACKUP_COMMON_REQUEST_PARAMETER_INVALID naming logStorageMode.
        ExceptionUtils.require(
                storageConfig.getLogStorageMode() != LogStorageMode.INDEPENDENT
                        || param.getBackupMode() == BackupMode.PHYSICAL_BACKUP,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "logStorageMode");
        // The resolved values are written back to the request, so the downstream restore or
        // preview uses them instead of what the caller sent. This must happen before the host
        // collection below, which reads the mode from the param.
        param.setLogStorageMode(storageConfig.getLogStorageMode());
        param.setLogBackupStorageBaseInfo(storageConfig.getLogBackupStorageBaseInfo());

        // LinkedHashSet removes duplicate host ids while keeping first-seen order.
        Set<Long> hostIds = new LinkedHashSet<>();
        // A null or empty hostIdList adds nothing.
        if (CollectionUtils.isNotEmpty(param.getHostIdList())) {
            hostIds.addAll(param.getHostIdList());
        }
        // Log host ids count only when the resolved mode is INDEPENDENT. For example, hostIdList
        // [3,5] and logHostIdList [5,8] give [3,5,8] under INDEPENDENT, and [3,5] under any other
        // mode.
        if (param.getLogStorageMode() == LogStorageMode.INDEPENDENT
                && CollectionUtils.isNotEmpty(param.getLogHostIdList())) {
            hostIds.addAll(param.getLogHostIdList());
        }
        // With no host ids at all, no permission check is made. Otherwise HOST:READ is checked
        // once over the deduplicated ids, copied into an unmodifiable list.
        if (CollectionUtils.isNotEmpty(hostIds)) {
            backupAuthorizationHelper.checkResourcesAccessible(List.copyOf(hostIds), "HOST:READ");
        }
    }

    /**
     * The page size defaults to Integer.MAX_VALUE, so unless the caller sets a size, every
     * matching alarm comes back in one page, newest activeAt first.
     */
    @ApiOperation(summary = "查看集群相关备份恢复告警", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/alarms")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<BackupAlarmStatics> listAlarms(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "告警状态") @Schema(allowableValues = "Active, Inactive, Silenced, Inhibited")
            @Valid @RequestParam(value = "status", required = false) String status,
            @Parameter(description = "告警类型") @Valid @RequestParam(value = "alarmType", required = false) String alarmType,
            @Parameter(hidden = true) @PageableDefault(
                    size = Integer.MAX_VALUE, sort = "activeAt", direction = Sort.Direction.DESC) Pageable pageable) {
        // The raw status string is converted by OcpAlarmStatus.fromValue. When the parameter is
        // absent, null is what gets converted.
        QueryAlarmParam param = QueryAlarmParam.builder()
                .obBackupObject(new ObBackupObject(id))
                .startTime(startTime)
                .endTime(endTime)
                .alarmType(alarmType)
                .pageable(pageable)
                .status(OcpAlarmStatus.fromValue(status))
                .build();
        return ResponseBuilder.single(backupCommonService.listAlarms(param));
    }

    /**
     * Takes the same parameters and builds the same query as listAlarms, but reads from the alarm
     * history.
     */
    @ApiOperation(summary = "查看集群相关备份恢复告警", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/alarms/history")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<BackupAlarmStatics> listAlarmHistory(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "告警状态") @Schema(allowableValues = "Active, Inactive, Silenced, Inhibited")
            @Valid @RequestParam(value = "status", required = false) String status,
            @Parameter(description = "告警类型") @Valid @RequestParam(value = "alarmType", required = false) String alarmType,
            @Parameter(hidden = true) @PageableDefault(
                    size = Integer.MAX_VALUE, sort = "activeAt", direction = Sort.Direction.DESC) Pageable pageable) {
        // Built exactly as in listAlarms; only the service method called below differs.
        QueryAlarmParam param = QueryAlarmParam.builder()
                .obBackupObject(new ObBackupObject(id))
                .startTime(startTime)
                .endTime(endTime)
                .alarmType(alarmType)
                .pageable(pageable)
                .status(OcpAlarmStatus.fromValue(status))
                .build();
        return ResponseBuilder.single(backupCommonService.listAlarmHistory(param));
    }

    /**
     * Lists data backup tasks for the cluster. With the default pageable, all rows come back in
     * one page, newest startTime first.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "查看数据备份任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/task/dataBackupTasks")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public PaginatedResponse<DataBackupHistoryWrapperTask> listDataBackupTasks(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "任务状态") @Valid @RequestParam(
                    value = "status", required = false) List<DataBackupTaskStatus> statusList,
            @Parameter(description = "数据备份集ID") @Valid @RequestParam(
                    value = "backupSetId", required = false) Long backupSetId,
            @Parameter(hidden = true) @PageableDefault(
                    size = Integer.MAX_VALUE, sort = "startTime", direction = Sort.Direction.DESC) Pageable pageable) {
        // An absent status parameter becomes an empty list rather than null, so the service always
        // receives a non-null statusList. backupSetId stays null when not given.
        QueryDataBackupTaskParam queryParam = QueryDataBackupTaskParam.builder()
                .obBackupObject(new ObBackupObject(id))
                .backupSetId(backupSetId)
                .startTime(startTime)
                .endTime(endTime)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .build();
        return ResponseBuilder.paginated(proxyBackupImpl.listDataBackupTasks(queryParam));
    }

    /**
     * Unlike the other handlers, the boxed id is passed straight to the service rather than
     * wrapped in an ObBackupObject.
     */
    @ApiOperation(summary = "获取集群所有租户最近一次数据备份任务信息", description = "获取集群所有租户最近一次数据备份任务信息, 访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/task/listTenantRecentDataBackupTasks")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<DataBackupHistoryWrapperTask> listTenantRecentDataBackupTasks(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.iterable(globalBackupImpl.listTenantRecentDataBackupTasks(id));
    }

    /**
     * Default ordering is by checkpoint, descending, with an unbounded default page size.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "查看日志备份任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/task/logBackupTasks")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public PaginatedResponse<LogBackupWrapperTask> listLogBackupTasks(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "任务状态") @Valid @RequestParam(
                    value = "status", required = false) List<LogBackupTaskStatus> statusList,
            @Parameter(hidden = true) @PageableDefault(
                    size = Integer.MAX_VALUE, sort = "checkpoint", direction = Sort.Direction.DESC) Pageable pageable) {
        // As with data backup tasks, an absent status parameter is replaced by an empty list
        // before the query is built.
        QueryLogBackupTaskParam queryParam = QueryLogBackupTaskParam.builder()
                .obBackupObject(new ObBackupObject(id))
                .startTime(startTime)
                .endTime(endTime)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .build();
        return ResponseBuilder.paginated(proxyBackupImpl.listLogBackupTasks(queryParam));
    }

    /**
     * Secondary data backup tasks are served by the physical secondary backup service instead of
     * the proxy service.
     */
    @ApiOperation(summary = "查看数据二次备份任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/secondaryBackup/data/tasks")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public PaginatedResponse<DataSecondaryBackupTask> listDataSecondaryBackupTasks(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "任务状态") @Valid @RequestParam(
                    value = "status", required = false) List<DataSecondaryBackupStatus> statusList,
            @Parameter(description = "数据备份集ID") @Valid @RequestParam(
                    value = "backupSetId", required = false) Long backupSetId,
            @Parameter(hidden = true) @PageableDefault(
                    size = Integer.MAX_VALUE, sort = "startTime", direction = Sort.Direction.DESC) Pageable pageable) {
        // statusList is normalized from null to an empty list; backupSetId and the time bounds
        // pass through as received, possibly null.
        QueryDataSecondaryBackupTaskParam queryParam = QueryDataSecondaryBackupTaskParam.builder()
                .obBackupObject(new ObBackupObject(id))
                .backupSetId(backupSetId)
                .startTime(startTime)
                .endTime(endTime)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .build();
        return ResponseBuilder.paginated(physicalSecondaryBackupService.listDataSecondaryBackupTasks(queryParam));
    }

    /**
     * Log secondary backup tasks; the default ordering is by startTime, descending.
     */
    @ApiOperation(summary = "查看日志二次备份任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/secondaryBackup/log/tasks")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public PaginatedResponse<LogSecondaryBackupTask> listLogSecondaryBackupTasks(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "任务状态") @Valid @RequestParam(
                    value = "status", required = false) List<LogSecondaryBackupStatus> statusList,
            @Parameter(hidden = true) @PageableDefault(
                    size = Integer.MAX_VALUE, sort = "startTime", direction = Sort.Direction.DESC) Pageable pageable) {
        // Same null-to-empty status handling as the other task listings, without a backup set
        // filter.
        QueryLogSecondaryBackupTaskParam queryParam = QueryLogSecondaryBackupTaskParam.builder()
                .obBackupObject(new ObBackupObject(id))
                .startTime(startTime)
                .endTime(endTime)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .build();
        return ResponseBuilder.paginated(physicalSecondaryBackupService.listLogSecondaryBackupTasks(queryParam));
    }

    /**
     * Lists expired-data cleanup tasks. The only filters are the optional time bounds and the
     * pageable.
     */
    @ApiOperation(summary = "查看清理过期数据任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/task/cleanExpirationDataTasks")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public PaginatedResponse<ObClusterExpirationDataCleanTask> listCleanExpirationDataTasks(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(hidden = true) @PageableDefault(
                    size = Integer.MAX_VALUE, sort = "startTime", direction = Sort.Direction.DESC) Pageable pageable) {
        // No status filter exists for these tasks, so the query carries only the cluster, the time
        // bounds and paging.
        QueryCleanExpirationDataTaskParam queryParam = QueryCleanExpirationDataTaskParam.builder()
                .obBackupObject(new ObBackupObject(id))
                .startTime(startTime)
                .endTime(endTime)
                .pageable(pageable)
                .build();
        return ResponseBuilder.paginated(proxyBackupImpl.listCleanExpirationDataTasks(queryParam));
    }

    /**
     * Status values are plain strings here, not an enum, so they are not checked against a fixed
     * set at binding time.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "查看恢复任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/task/restoreTasks")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public PaginatedResponse<RestoreHistoryTask> listRestoreTasks(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "恢复集群名筛选列表") @Valid @RequestParam(
                    value = "restoreClusterName", required = false) List<String> restoreClusterNameList,
            @Parameter(description = "任务状态") @RequestParam(value = "status", required = false) List<String> statusList,
            @Parameter(hidden = true) @PageableDefault(
                    size = Integer.MAX_VALUE, sort = "createTime", direction = Sort.Direction.DESC) Pageable pageable) {
        // statusList is normalized to an empty list when absent. restoreClusterNameList, by
        // contrast, is passed as received and may be null.
        QueryRestoreTaskParam queryParam = QueryRestoreTaskParam.builder()
                .obBackupObject(new ObBackupObject(id))
                .startTime(startTime)
                .endTime(endTime)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .restoreClusterNameList(restoreClusterNameList)
                .build();
        return ResponseBuilder.paginated(proxyBackupImpl.listRestoreTasks(queryParam));
    }

    /**
     * Returns one restore task's detail. The required taskId is sent together with the path
     * cluster in a QueryRestoreTaskParam.
     */
    @ApiOperation(summary = "查看恢复任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/task/restoreTask")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<RestoreDetailHistoryTask> getRestoreTask(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam("taskId") Long taskId) {
        // Only the cluster and task id are set; time, status and paging fields are left unset for
        // this lookup.
        QueryRestoreTaskParam queryParam = QueryRestoreTaskParam.builder()
                .obBackupObject(new ObBackupObject(id))
                .taskId(taskId)
                .build();
        return ResponseBuilder.single(proxyBackupImpl.getRestoreTask(queryParam));
    }

    /**
     * Both startTime and endTime are required here, unlike the other time-filtered endpoints. The
     * default sort is collectTime, descending.
     */
    @ApiOperation(summary = "查看集群存储容量趋势", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/monitor/storage/stats")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<ObStorageTrend> queryStorageTrend(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam(value = "startTime", required = true) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = true) OffsetDateTime endTime,
            @Parameter(hidden = true) @PageableDefault(
                    size = Integer.MAX_VALUE, sort = "collectTime", direction = Sort.Direction.DESC) Pageable pageable) {
        // The pageable, including its unbounded default size, is passed to the service together
        // with the time window.
        return ResponseBuilder
                .single(proxyBackupImpl.queryStorageTrend(new ObBackupObject(id), startTime,
                        endTime, pageable));
    }

    /**
     * Creates a strategy for the objects in the body, bound to the path cluster, or for the whole
     * cluster when the body names none.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "新增集群备份策略", description = "访问权限：'CLUSTER',#id,'BACKUP','*','CREATE'")
    @PostMapping("/ob/clusters/{id:[\\d]+}/backup/config/backupStrategy")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<BackupCommonResponse> createObClusterBackupStrategy(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "新建备份策略模型", required = true) @Valid @RequestBody ObBackupStrategyParam param) {
        // Binding runs before decryption, so by the time the service is called, the param holds
        // both the rebound objects and decrypted access keys.
        param.setObBackupObjectList(bindToCluster(id, param.getObBackupObjectList()));
        backupParamSecurityUtils.decryptAccessKeyIfNeed(param);
        return ResponseBuilder.single(backupCommonService.createBackupStrategy(param));
    }

    /**
     * Updates the strategy using the same object binding as create. No access-key decryption step
     * runs here before the service call.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "修改集群备份策略", description = "访问权限：'CLUSTER',#id,'BACKUP','*','UPDATE'")
    @PatchMapping("/ob/clusters/{id:[\\d]+}/backup/config/backupStrategy")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<BackupCommonResponse> updateObClusterBackupStrategy(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "修改备份策略模型", required = true) @Valid @RequestBody ObBackupStrategyParam param) {
        // Rebinds body-supplied objects to the path cluster, exactly as in create.
        param.setObBackupObjectList(bindToCluster(id, param.getObBackupObjectList()));
        return ResponseBuilder.single(backupCommonService.updateBackupStrategy(param));
    }

    /**
     * Makes every backup object refer to the path cluster. A null or empty list yields a single
     * cluster-level object. Otherwise each element is rebuilt from clusterId and its own tenant
     * id, so only tenant ids from the body survive. For example, cluster 7 with tenant ids
     * [1001,1002] gives two objects built for cluster 7.
     */
    private List<ObBackupObject> bindToCluster(long clusterId, List<ObBackupObject> objects) {
        if (CollectionUtils.isEmpty(objects)) {
            return Collections.singletonList(new ObBackupObject(clusterId));
        }
        return objects.stream()
                .map(o -> proxyBackupImpl.buildBackupObject(clusterId, o.getTenantId()))
                .collect(Collectors.toList());
    }

    /**
     * Returns the cluster's strategy with access keys masked, so decrypted or stored keys are not
     * echoed to the caller.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "查询集群备份策略", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/config/backupStrategy")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<OcpBackupStrategy> queryObClusterBackupStrategy(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id) {
        OcpBackupStrategy backupStrategy =
                backupCommonService.listBackupStrategy(new ObBackupObject(id));
        // Masking is applied to the strategy object just loaded, and its result is what gets
        // returned.
        return ResponseBuilder.single(backupParamSecurityUtils.accessKeyDesensitize(backupStrategy));
    }

    /**
     * Removes the cluster-level strategy. No tenant selection is possible through this endpoint.
     */
    @Published(since = "3.1.2")
    @ApiOperation(summary = "删除集群备份策略", description = "访问权限：'CLUSTER',#id,'BACKUP','*','DELETE'")
    @DeleteMapping("/ob/clusters/{id:[\\d]+}/backup/config/backupStrategy")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<BackupCommonResponse> removeObClusterBackupStrategy(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id) {
        return ResponseBuilder
                .single(backupCommonService.removeBackupStrategy(new ObBackupObject(id)));
    }

    /**
     * Starts the schedule of the cluster-level strategy; the service's outcome is returned as a
     * BackupCommonResponse.
     */
    @ApiOperation(summary = "启动集群备份调度", description = "访问权限：'CLUSTER',#id,'BACKUP','*','UPDATE'")
    @PostMapping("/ob/clusters/{id:[\\d]+}/backup/config/backupStrategy/startSchedule")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @Published(since = "4.3.2")
    public SuccessResponse<BackupCommonResponse> startBackupStrategySchedule(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id) {
        return ResponseBuilder
                .single(backupCommonService.startBackupStrategySchedule(new ObBackupObject(id)));
    }

    /**
     * Counterpart of startBackupStrategySchedule for the same cluster-level strategy.
     */
    @ApiOperation(summary = "暂停集群备份调度", description = "访问权限：'CLUSTER',#id,'BACKUP','*','UPDATE'")
    @PostMapping("/ob/clusters/{id:[\\d]+}/backup/config/backupStrategy/stopSchedule")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    @Published(since = "4.3.2")
    public SuccessResponse<BackupCommonResponse> stopBackupStrategySchedule(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id) {
        return ResponseBuilder
                .single(backupCommonService.stopBackupStrategySchedule(new ObBackupObject(id)));
    }

    /**
     * When periodDays is not given, Spring binds the default of 1. Nothing is returned beyond
     * success.
     */
    @ApiOperation(summary = "打开集群日志备份文件切片模式开关", description = "访问权限：'CLUSTER',#id,'BACKUP','*','UPDATE'")
    @PostMapping("/ob/clusters/{id:[\\d]+}/backup/log/piece")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse openLogBackupPieceSwitch(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam(value = "periodDays", required = false, defaultValue = "1") Long periodDays) {
        proxyBackupImpl.openLogBackupPieceSwitch(new ObBackupObject(id), periodDays);
        return ResponseBuilder.noData();
    }

    /**
     * The destination is decided by the service from the cluster alone; the request supplies only
     * the path id.
     */
    @ApiOperation(summary = "设置集群的备份路径", description = "访问权限：'CLUSTER',#id,'BACKUP','*','UPDATE'")
    @PostMapping("/ob/clusters/{id:[\\d]+}/backup/destination")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse setBackupDestination(
        @Parameter(description = "集群ID", required = true) @PathVariable("id") long id) {
        proxyBackupImpl.setBackupDestination(new ObBackupObject(id));
        return ResponseBuilder.noData();
    }

    /**
     * Lists backup data sets through the global service, newest startTime first, unbounded by
     * default.
     */
    @ApiOperation(summary = "查看数据备份集", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/backup/data/sets")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public PaginatedResponse<BackupDataSet> listDataBackupSets(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "任务状态") @Valid @RequestParam(
                    value = "status", required = false) List<DataBackupTaskStatus> statusList,
            @Parameter(description = "数据备份集ID") @Valid @RequestParam(
                    value = "backupSetId", required = false) Long backupSetId,
            @Parameter(hidden = true) @PageableDefault(
                    size = Integer.MAX_VALUE, sort = "startTime", direction = Sort.Direction.DESC) Pageable pageable) {
        // Unlike the task listings, statusList is passed as received, so it is null when the
        // status parameter is absent.
        QueryBackupDataSetParam queryParam = QueryBackupDataSetParam.builder()
                .obBackupObject(new ObBackupObject(id))
                .backupSetId(backupSetId)
                .startTime(startTime)
                .endTime(endTime)
                .statusList(statusList)
                .pageable(pageable)
                .build();
        return ResponseBuilder.paginated(globalBackupImpl.listBackupDataSets(queryParam));
    }

    /**
     * Deletes backup files for the whole cluster. retainMode is optional and is passed as null
     * when omitted.
     */
    @ApiOperation(summary = "删除数据备份文件", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @DeleteMapping("/ob/clusters/{id:[\\d]+}/backup/data/sets")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public NoDataResponse deleteDataBackup(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @RequestParam(value = "retainMode", required = false) RetainMode retainMode) {
        // Cleanup is delegated with the cluster-level object only; nothing is returned beyond a
        // no-data success.
        proxyBackupImpl.cleanBackupFile(new ObBackupObject(id), retainMode);
        return ResponseBuilder.noData();
    }

}
