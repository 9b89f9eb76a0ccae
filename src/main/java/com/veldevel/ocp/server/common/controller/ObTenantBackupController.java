/*
 * Exposes backup and restore operations for one tenant as HTTP endpoints, each addressed by a
 * numeric cluster id and tenant id taken from the path. Each handler first passes a tenant
 * permission check in its PreAuthorize expression, and some add finer checks on ids from the body
 * or path through the authorization helper. The handler then packs the path ids into an
 * ObBackupObject, calls one of four backup services, and wraps the result with ResponseBuilder.
 * When a request body carries its own target object or object list, the handler overwrites it from
 * the path before the call, so the URL decides which tenant is acted on. Access keys in storage
 * parameters are decrypted before a storage test or a strategy is created, and masked before a
 * strategy is returned.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.backup.core.enums.LogBackupTaskStatus;
import com.veldevel.ocp.backup.BackupCommonService;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.BackupTenantStatus;
import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;
import com.veldevel.ocp.backup.enums.DataSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.LogSecondaryBackupStatus;
import com.veldevel.ocp.backup.enums.ObBackupTaskType;
import com.veldevel.ocp.backup.enums.ObDataType;
import com.veldevel.ocp.backup.enums.ObQueryTimeScopeType;
import com.veldevel.ocp.backup.internal.facadeimpl.global.GlobalBackupServiceImpl;
import com.veldevel.ocp.backup.internal.facadeimpl.physical.PhysicalSecondaryBackupServiceImpl;
import com.veldevel.ocp.backup.internal.facadeimpl.proxy.ProxyBackupServiceImpl;
import com.veldevel.ocp.backup.internal.helper.BackupAuthorizationHelper;
import com.veldevel.ocp.backup.internal.utils.BackupParamSecurityUtils;
import com.veldevel.ocp.backup.model.ObBackupAbility;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ClusterBackupInfoDetail;
import com.veldevel.ocp.backup.model.dto.ObClusterExpirationDataCleanTask;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.TestStorageParam;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.request.DataBackupPreCheckParam;
import com.veldevel.ocp.backup.model.dto.request.GetRecoveryDatabaseTablesParam;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.QueryCleanExpirationDataTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogSecondaryBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantParam;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.DataBackupPreCheckResult;
import com.veldevel.ocp.backup.model.dto.response.DataSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.LogSecondaryBackupTask;
import com.veldevel.ocp.backup.model.dto.response.ObStorageTrend;
import com.veldevel.ocp.backup.model.dto.response.ObTenantBackupInfo;
import com.veldevel.ocp.backup.model.dto.response.RecoveryDatabaseTables;
import com.veldevel.ocp.backup.model.dto.response.TargetSchemaCheckResult;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.openapi.Published;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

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
 * Spring REST controller under /api/v2. The class-level audit annotation records calls as
 * backup-restore events on an OB tenant resource. The three handlers marked AuditIgnore are left
 * out: the storage test, the data backup pre-check and the restore schema check.
 */
@RestController
@RequestMapping("/api/v2")
@Tag(name = "ObTenantBackup", description = "OB租户备份恢复")
@AuditResource(eventType = EventType.BACKUP_RESTORE, resourceType = ResourceType.OB_TENANT)
public class ObTenantBackupController {

    /**
     * Service behind most handlers here: ability, backup info, pre-check, immediate backup,
     * restore, storage trend, the primary task listings, recoverable databases and tables, and the
     * schema check. It also builds the backup object for the pre-check and immediate-backup calls.
     */
    @Autowired
    private ProxyBackupServiceImpl proxyBackupImpl;

    /**
     * Used only by the overview endpoint.
     */
    @Autowired
    private GlobalBackupServiceImpl globalBackupImpl;

    /**
     * Handles the storage configuration test and the whole backup strategy lifecycle: query,
     * create, update, delete, and start or stop of its schedule.
     */
    @Autowired
    private BackupCommonService backupCommonService;

    /**
     * Used only by the two secondary-backup task listings.
     */
    @Autowired
    private PhysicalSecondaryBackupServiceImpl physicalSecondaryBackupService;

    /**
     * Decrypts access keys in incoming storage parameters for the storage test and strategy
     * creation. It also desensitizes the strategy returned by the strategy query.
     */
    @Autowired
    private BackupParamSecurityUtils backupParamSecurityUtils;

    /**
     * Adds permission checks on ids that PreAuthorize does not cover, such as hosts in a storage
     * test, the target tenant or cluster of a restore, and the path cluster for recovery lookups.
     */
    @Autowired
    private BackupAuthorizationHelper backupAuthorizationHelper;

    /**
     * Returns the tenant's backup summary from the global service. The permission check uses only
     * the tenant id; the cluster id goes into the backup object alongside it.
     */
    @ApiOperation(summary = "查询租户的备份概况", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/overview")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<ClusterBackupInfoDetail> getBackupOverview(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId) {
        // The backup object is built directly from the two path ids, with no other setup.
        return ResponseBuilder.single(globalBackupImpl
                .getClusterBackupDetailInfo(new ObBackupObject(id, tenantId)));
    }

    /**
     * Returns the immediate-backup options the proxy service reports for this cluster and tenant
     * pair, so a client can find out what backupNow accepts before calling it.
     */
    @ApiOperation(summary = "查询租户立即备份的支持能力", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/ability")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<ObBackupAbility> getBackupNowAbility(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId) {
        return ResponseBuilder.single(proxyBackupImpl.getObBackupAbility(new ObBackupObject(id, tenantId)));
    }

    /**
     * All three query parameters are optional. QueryTimeScope.normalized merges start, end and
     * scope type into one scope object for the parse call, and how absent values are filled in is
     * decided there.
     */
    @ApiOperation(summary = "解析租户备份信息", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/info")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<ObTenantBackupInfo> parseBackupInfo(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @RequestParam(value = "timeScopeType", required = false) ObQueryTimeScopeType timeScopeType) {
        return ResponseBuilder.single(proxyBackupImpl.parseObTenantBackupInfo(new ObBackupObject(id, tenantId),
                QueryTimeScope.normalized(startTime, endTime, timeScopeType)));
    }

    /**
     * Tests a storage configuration in a fixed order: the host permission check first, then access
     * key decryption, then the test itself. An inaccessible host list therefore stops the request
     * before any key is decrypted or storage is contacted. On success it returns an empty body.
     */
    @ApiOperation(summary = "测试存储配置", description = "访问权限：'CLUSTER','*','BACKUP','*','READ'")
    @PostMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/config/storages/test")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    @AuditIgnore
    public NoDataResponse testStorageConfig(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @Parameter(description = "测试存储存储配置参数", required = true)
            @Valid @RequestBody TestStorageParam param) {
        // The host check runs only when the storage role is LOG and the host list holds at least
        // one id; CollectionUtils.isNotEmpty treats a null list as empty. Any other role, or LOG
        // with no hosts, goes straight to decryption.
        if (param.getStorageRole() == ObDataType.LOG && CollectionUtils.isNotEmpty(param.getHostIdList())) {
            // 日志备份存储测试指定了主机时，需要检查用户是否有对应主机的读权限
            backupAuthorizationHelper.checkResourcesAccessible(param.getHostIdList(),
                    "HOST:READ");
        }
        // The return value is not used, so any decryption has to take effect on the base info
        // object passed in. That object, keyed by storage id and role, is the same one handed to
        // the test on the next call.
        backupParamSecurityUtils.decryptAccessKeyIfNeed(param.getStorageId(), param.getStorageRole(),
                param.getObBackupStorageBaseInfo());
        // Purpose type, storage info and host list come from the body, and the backup object from
        // the path ids.
        backupCommonService.testStorageConfig(new ObBackupObject(id, tenantId),
                param.getBackupPurposeType(), param.getObBackupStorageBaseInfo(), param.getHostIdList());
        // Reaching this line means every call above returned normally.
        return ResponseBuilder.noData();
    }

    /**
     * Runs checks before a data backup without starting one. It needs only TENANT:READ, and it is
     * not audited.
     */
    @ApiOperation(summary = "数据备份预检查", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/check")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    @AuditIgnore
    public SuccessResponse<DataBackupPreCheckResult> dataBackupPreCheck(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @Valid @RequestBody DataBackupPreCheckParam dataBackupPreCheckParam) {
        // Any backup object in the request body is replaced with one the proxy service builds from
        // the path ids, so the pre-check always targets the tenant in the URL.
        dataBackupPreCheckParam.setObBackupObject(proxyBackupImpl.buildBackupObject(id, tenantId));
        // The whole body, including its replaced backup object, is passed to the pre-check, and
        // its result goes back as a single value.
        return ResponseBuilder.single(proxyBackupImpl.dataBackupPreCheck(dataBackupPreCheckParam));
    }

    /**
     * Starts an immediate data backup. Unlike the read endpoints it needs TENANT:UPDATE on the
     * path tenant.
     */
    @ApiOperation(summary = "发起租户数据备份", description = "访问权限：'CLUSTER',#id,'BACKUP','*','CREATE'")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/backupNow")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<BackupCommonResponse> backupNow(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @Parameter(description = "发起备份模型", required = true) @Valid @RequestBody BackupNowParam backupNowParam) {
        // As in the pre-check, the backup object in the body is overwritten from the path, so the
        // backup runs on the URL's tenant whatever the client sent.
        backupNowParam.setObBackupObject(proxyBackupImpl.buildBackupObject(id, tenantId));
        // The service returns the BackupCommonResponse that is sent back unchanged.
        return ResponseBuilder.single(proxyBackupImpl.backupNow(backupNowParam));
    }

    /**
     * Starts a restore from an online tenant. The path ids take part only in the PreAuthorize
     * check, which needs READ on the source tenant. The restore itself is described entirely by
     * the body, and its target gets its own check below.
     */
    @ApiOperation(summary = "发起租户恢复", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/restore")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<BackupCommonResponse> startRestoreTenant(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @Parameter(description = "租户恢复模型", required = true) @Valid @RequestBody
            RestoreOnlineTenantRequiredParam param) {
        // check resource based on target type
        if (param.getRestoreTenantInfoParam().getId() != null) {
            // If the body names a target tenant id, read permission on that tenant is required,
            // and the restore cluster id is not checked in this branch.
            backupAuthorizationHelper.checkResourcesAccessible(param.getRestoreTenantInfoParam().getId(),
                    "TENANT:READ");
        } else {
            // With no target tenant id, read permission on the restore cluster from the body is
            // required instead.
            backupAuthorizationHelper.checkResourcesAccessible(param.getRestoreClusterId(),
                    "CLUSTER:READ");
        }
        // The caller's parameters are wrapped unchanged, with the source status fixed to ONLINE.
        RestoreTenantParam restoreTenantParam = RestoreTenantParam.builder()
                .backupTenantStatus(BackupTenantStatus.ONLINE)
                .restoreOnlineTenantRequiredParam(param)
                .build();
        // Only the restore job id is used from the result.
        RestoreTenantInfo restoreTenantInfo = proxyBackupImpl.restore(restoreTenantParam);
        // The response is assembled here as a RESTORE result holding a single entry with the flag
        // true and the job id as its only id. For example, job id 42 becomes one
        // BackupObjectOpsResult(true, [42]).
        return ResponseBuilder.single(BackupCommonResponse.builder()
                .obBackupTaskType(ObBackupTaskType.RESTORE)
                .backupObjectOpsResultList(Collections.singletonList(
                        new BackupObjectOpsResult(true, Collections.singletonList(
                                restoreTenantInfo.getRestoreJobId()))))
                .build());
    }

    /**
     * Returns the storage capacity trend between optional start and end times. By default the
     * pageable sorts by collectTime descending and asks for a page of Integer.MAX_VALUE entries,
     * so a request without paging parameters asks for every point in one page, newest first.
     */
    @ApiOperation(summary = "查看租户的存储容量趋势", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/monitor/storage/stats")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<ObStorageTrend> queryStorageTrend(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(hidden = true) @PageableDefault(sort = "collectTime",
                    direction = Sort.Direction.DESC, size = Integer.MAX_VALUE) Pageable pageable
    ) {
        // The three optional filters and the pageable are passed to the service as they arrived;
        // absent times stay null.
        return ResponseBuilder.single(proxyBackupImpl.queryStorageTrend(
                new ObBackupObject(id, tenantId), startTime, endTime, pageable));
    }

    /**
     * Lists data backup tasks with optional time bounds, status filter and backup set id. By
     * default the pageable sorts by startTime descending with a page size of Integer.MAX_VALUE.
     */
    @ApiOperation(summary = "查看租户数据备份任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/task/dataBackupTasks")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<DataBackupHistoryWrapperTask> listDataBackupTasks(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "任务状态") @Valid @RequestParam(value = "status", required = false)
                    List<DataBackupTaskStatus> statusList,
            @Parameter(description = "数据备份集ID") @Valid @RequestParam(value = "backupSetId", required = false)
                    Long backupSetId,
            @Parameter(hidden = true) @PageableDefault(sort = "startTime", direction = Sort.Direction.DESC,
                    size = Integer.MAX_VALUE) Pageable pageable
    ) {
        // A missing status parameter becomes an empty list so the query never sees a null list.
        // backupSetId and the time bounds stay null when absent.
        QueryDataBackupTaskParam queryParam = QueryDataBackupTaskParam.builder()
                .obBackupObject(new ObBackupObject(id, tenantId))
                .backupSetId(backupSetId)
                .startTime(startTime)
                .endTime(endTime)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable).build();
        // The service's page is wrapped as a paginated response.
        return ResponseBuilder.paginated(proxyBackupImpl.listDataBackupTasks(queryParam));
    }

    /**
     * Lists log backup tasks. Unlike the data listing there is no backup set filter, and the
     * default sort is by checkpoint, descending, with a page size of Integer.MAX_VALUE.
     */
    @ApiOperation(summary = "查看租户日志备份任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/task/logBackupTasks")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<LogBackupWrapperTask> listLogBackupTasks(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "任务状态") @Valid @RequestParam(value = "status", required = false)
                    List<LogBackupTaskStatus> statusList,
            @Parameter(hidden = true) @PageableDefault(sort = "checkpoint", direction = Sort.Direction.DESC,
                    size = Integer.MAX_VALUE) Pageable pageable
    ) {
        // The null status list is normalized to an empty list here as well, and the other values
        // pass through unchanged.
        QueryLogBackupTaskParam queryParam = QueryLogBackupTaskParam.builder()
                .obBackupObject(new ObBackupObject(id, tenantId))
                .startTime(startTime)
                .endTime(endTime)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable).build();
        return ResponseBuilder.paginated(proxyBackupImpl.listLogBackupTasks(queryParam));
    }

    /**
     * Lists secondary data backup tasks through the secondary-backup service, with the same
     * filters and default paging as the primary data backup listing.
     */
    @ApiOperation(summary = "查看租户数据二次备份任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/secondaryBackup/data/tasks")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<DataSecondaryBackupTask> listDataSecondaryBackupTasks(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "任务状态") @Valid @RequestParam(value = "status", required = false)
                    List<DataSecondaryBackupStatus> statusList,
            @Parameter(description = "数据备份集ID") @Valid @RequestParam(value = "backupSetId", required = false)
                    Long backupSetId,
            @Parameter(hidden = true) @PageableDefault(sort = "startTime", direction = Sort.Direction.DESC,
                    size = Integer.MAX_VALUE) Pageable pageable
    ) {
        // Same normalization: a null status list becomes empty, and the backup set id and time
        // bounds may stay null.
        QueryDataSecondaryBackupTaskParam queryParam = QueryDataSecondaryBackupTaskParam.builder()
                .obBackupObject(new ObBackupObject(id, tenantId))
                .backupSetId(backupSetId)
                .startTime(startTime)
                .endTime(endTime)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .build();
        return ResponseBuilder.paginated(physicalSecondaryBackupService.listDataSecondaryBackupTasks(queryParam));
    }

    /**
     * Lists secondary log backup tasks through the secondary-backup service. There is no backup
     * set filter, and the default sort is startTime descending.
     */
    @ApiOperation(summary = "查看租户日志二次备份任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/secondaryBackup/log/tasks")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<LogSecondaryBackupTask> listLogSecondaryBackupTasks(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "任务状态") @Valid @RequestParam(value = "status", required = false)
                    List<LogSecondaryBackupStatus> statusList,
            @Parameter(hidden = true) @PageableDefault(sort = "startTime", direction = Sort.Direction.DESC,
                    size = Integer.MAX_VALUE) Pageable pageable
    ) {
        // The status list is normalized to empty when absent, as in the other listings.
        QueryLogSecondaryBackupTaskParam queryParam = QueryLogSecondaryBackupTaskParam.builder()
                .obBackupObject(new ObBackupObject(id, tenantId))
                .startTime(startTime)
                .endTime(endTime)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .build();
        return ResponseBuilder.paginated(physicalSecondaryBackupService.listLogSecondaryBackupTasks(queryParam));
    }

    /**
     * Lists restore tasks. The statuses arrive as plain strings rather than an enum, and an
     * optional list of restore cluster names narrows the result. The default sort is createTime
     * descending.
     */
    @ApiOperation(summary = "查看恢复任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/task/restoreTasks")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<RestoreHistoryTask> listRestoreTasks(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(description = "恢复集群名筛选列表") @Valid @RequestParam(value = "restoreClusterName", required =
                    false) List<String> restoreClusterNameList,
            @Parameter(description = "任务状态") @RequestParam(value = "status", required = false) List<String> statusList,
            @Parameter(hidden = true) @PageableDefault(sort = "createTime", direction = Sort.Direction.DESC,
                    size = Integer.MAX_VALUE) Pageable pageable
    ) {
        ObBackupObject obBackupObject = new ObBackupObject(id, tenantId);
        // This is the only handler that sets a backup dimension, CLUSTER, on the backup object.
        // The others leave whatever the two-argument constructor gives.
        obBackupObject.setBackupDimension(BackupDimension.CLUSTER);
        // The status list is normalized to empty, but the restore cluster name list is passed as
        // is and may be null when the parameter is absent.
        QueryRestoreTaskParam queryParam = QueryRestoreTaskParam.builder()
                .obBackupObject(obBackupObject)
                .startTime(startTime)
                .endTime(endTime)
                .statusList(Optional.ofNullable(statusList).orElse(Collections.emptyList()))
                .pageable(pageable)
                .restoreClusterNameList(restoreClusterNameList)
                .build();
        return ResponseBuilder.paginated(proxyBackupImpl.listRestoreTasks(queryParam));
    }

    /**
     * Returns the tenant's backup strategy after passing it through desensitization, so the access
     * key is not sent back as stored.
     */
    @ApiOperation(summary = "查询租户备份策略", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/config/backupStrategy")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<OcpBackupStrategy> queryObTenantBackupStrategy(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId) {
        OcpBackupStrategy backupStrategy = backupCommonService
                .listBackupStrategy(new ObBackupObject(id, tenantId));
        // Desensitization runs on the strategy as the last step before the response is built.
        return ResponseBuilder.single(backupParamSecurityUtils.accessKeyDesensitize(backupStrategy));
    }

    /**
     * Creates a backup strategy. This needs TENANT:UPDATE, and the access key in the body is
     * decrypted before the service receives it.
     */
    @ApiOperation(summary = "创建租户备份策略", description = "访问权限：'CLUSTER',#id,'BACKUP','*','CREATE'")
    @PostMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/config/backupStrategy")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<BackupCommonResponse> createObTenantBackupStrategy(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @Parameter(description = "新建备份策略模型", required = true)
            @Valid @RequestBody ObBackupStrategyParam param) {
        // Decryption happens before the service call so the strategy is created with the decrypted
        // key.
        backupParamSecurityUtils.decryptAccessKeyIfNeed(param);
        // Any object list in the body is replaced with exactly one entry for the path tenant, so
        // one request cannot attach the strategy to other tenants.
        param.setObBackupObjectList(Collections.singletonList(new ObBackupObject(id, tenantId)));
        return ResponseBuilder.single(backupCommonService.createBackupStrategy(param));
    }

    /**
     * Updates the backup strategy through PATCH under TENANT:UPDATE, using the body as the new
     * settings.
     */
    @ApiOperation(summary = "更新租户备份策略", description = "访问权限：'CLUSTER',#id,'BACKUP','*','UPDATE'")
    @PatchMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/config/backupStrategy")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<BackupCommonResponse> updateObTenantBackupStrategy(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @Parameter(description = "更新备份策略模型", required = true)
            @Valid @RequestBody ObBackupStrategyParam param) {
        // As in creation, the target list is reduced to the single tenant from the path before the
        // update.
        param.setObBackupObjectList(Collections.singletonList(new ObBackupObject(id, tenantId)));
        return ResponseBuilder.single(backupCommonService.updateBackupStrategy(param));
    }

    /**
     * Removes the tenant's backup strategy. It needs only TENANT:UPDATE, like creation and update,
     * and takes no body.
     */
    @ApiOperation(summary = "删除租户备份策略", description = "访问权限：'CLUSTER',#id,'BACKUP','*','DELETE'")
    @DeleteMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/config/backupStrategy")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<BackupCommonResponse> deleteObTenantBackupStrategy(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId) {
        // The service receives a backup object built from the path ids.
        return ResponseBuilder.single(backupCommonService
                .removeBackupStrategy(new ObBackupObject(id, tenantId)));
    }

    /**
     * Starts the scheduled runs of the tenant's backup strategy. It is marked Published and needs
     * TENANT:UPDATE.
     */
    @ApiOperation(summary = "启动租户备份调度", description = "访问权限：'CLUSTER',#id,'BACKUP','*','UPDATE'")
    @PostMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/config/backupStrategy/startSchedule")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    @Published(since = "4.3.2")
    public SuccessResponse<BackupCommonResponse> startTenantBackupStrategySchedule(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId) {
        // The tenant is identified only by the path ids, and no body is read.
        return ResponseBuilder.single(backupCommonService.startBackupStrategySchedule(new ObBackupObject(id, tenantId)));
    }

    /**
     * Stops the scheduled runs of the tenant's backup strategy. Apart from the service method, it
     * mirrors the start endpoint.
     */
    @ApiOperation(summary = "暂停租户备份调度", description = "访问权限：'CLUSTER',#id,'BACKUP','*','UPDATE'")
    @PostMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/config/backupStrategy/stopSchedule")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    @Published(since = "4.3.2")
    public SuccessResponse<BackupCommonResponse> stopTenantBackupStrategySchedule(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId) {
        // The stop call receives the same kind of path-built backup object as the start call.
        return ResponseBuilder.single(backupCommonService.stopBackupStrategySchedule(new ObBackupObject(id, tenantId)));
    }

    /**
     * Lists the databases that can be recovered at the required restoreTime, optionally filtered
     * by databaseName. Besides the tenant check it requires CLUSTER:READ on the path cluster.
     */
    @ApiOperation(summary = "查询租户的可恢复库", operationId = "listRecoveryDatabases", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/recoveryDatabases")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<RecoveryDatabaseTables> getRecoveryDatabases(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @RequestParam("restoreTime") OffsetDateTime restoreTime,
            @RequestParam(value = "databaseName", required = false) String databaseName) {
        // The cluster read check runs before the parameters are built, so a caller without it
        // fails before any lookup.
        backupAuthorizationHelper.checkResourcesAccessible(id, "CLUSTER:READ");
        // databaseName stays null when absent and is passed through unchanged.
        GetRecoveryDatabaseTablesParam param = GetRecoveryDatabaseTablesParam.builder()
                .obBackupObject(new ObBackupObject(id, tenantId))
                .databaseName(databaseName)
                .restoreTime(restoreTime)
                .build();
        return ResponseBuilder.single(proxyBackupImpl.getRecoveryDatabases(param));
    }

    /**
     * Lists the tables that can be recovered at the required restoreTime, optionally narrowed by
     * databaseName and tableName. It uses the same permission checks as the database listing.
     */
    @ApiOperation(summary = "查询租户的可恢复表", operationId = "listRecoveryTables", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/recoveryTables")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public SuccessResponse<RecoveryDatabaseTables> getRecoveryTables(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @RequestParam("restoreTime") OffsetDateTime restoreTime,
            @RequestParam(value = "databaseName", required = false) String databaseName,
            @RequestParam(value = "tableName", required = false) String tableName) {
        // Same cluster read check on the path cluster as the database listing.
        backupAuthorizationHelper.checkResourcesAccessible(id, "CLUSTER:READ");
        // tableName is the only field not present in the database listing's parameters, and both
        // name filters stay null when absent.
        GetRecoveryDatabaseTablesParam param = GetRecoveryDatabaseTablesParam.builder()
                .obBackupObject(new ObBackupObject(id, tenantId))
                .databaseName(databaseName)
                .tableName(tableName)
                .restoreTime(restoreTime)
                .build();
        return ResponseBuilder.single(proxyBackupImpl.getRecoveryTables(param));
    }

    /**
     * Checks the restore target's schema with the same body type as the restore endpoint, without
     * starting a restore, and is not audited.
     */
    @ApiOperation(summary = "发起库表恢复预检查", operationId = "checkTargetSchema",
            description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/restore/check")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    @AuditIgnore
    public SuccessResponse<TargetSchemaCheckResult> checkTargetSchema(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @Parameter(description = "租户恢复模型", required = true) @Valid @RequestBody
            RestoreOnlineTenantRequiredParam param) {
        // check resource based on target type
        if (param.getRestoreTenantInfoParam().getId() != null) {
            // The target checks mirror the restore endpoint: read on the target tenant if the body
            // has its id.
            backupAuthorizationHelper.checkResourcesAccessible(param.getRestoreTenantInfoParam().getId(),
                    "TENANT:READ");
        } else {
            // Otherwise read on the restore cluster from the body.
            backupAuthorizationHelper.checkResourcesAccessible(param.getRestoreClusterId(),
                    "CLUSTER:READ");
        }
        // Unlike restore, the body goes directly to the check without being wrapped, and the
        // result is returned as is.
        return ResponseBuilder.single(proxyBackupImpl.checkTargetSchema(param));
    }

    /**
     * Lists expired-data cleanup tasks with optional time bounds and no status filter. By default
     * it sorts by startTime descending with a page size of Integer.MAX_VALUE.
     */
    @ApiOperation(summary = "查看清理过期数据任务", description = "访问权限：'CLUSTER',#id,'BACKUP','*','READ'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/backup/task/cleanExpirationDataTasks")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<ObClusterExpirationDataCleanTask> listCleanExpirationDataTasks(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") long id,
            @Parameter(description = "租户ID", required = true) @PathVariable("tenantId") long tenantId,
            @RequestParam(value = "startTime", required = false) OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) OffsetDateTime endTime,
            @Parameter(hidden = true) @PageableDefault(sort = "startTime", direction = Sort.Direction.DESC,
                    size = Integer.MAX_VALUE) Pageable pageable
    ) {
        // Only the backup object, the time bounds and the pageable are set, and absent times stay
        // null.
        QueryCleanExpirationDataTaskParam queryParam = QueryCleanExpirationDataTaskParam.builder()
                .obBackupObject(new ObBackupObject(id, tenantId))
                .startTime(startTime)
                .endTime(endTime)
                .pageable(pageable)
                .build();
        return ResponseBuilder.paginated(proxyBackupImpl.listCleanExpirationDataTasks(queryParam));
    }

}
