/*
 * Runs backups and restores by issuing ALTER SYSTEM statements through each cluster's system
 * operator and by querying the CDB_ backup views; logical backups and restores are handed to
 * BackupAgentManager. The tenant's backup strategy decides between physical and logical, and
 * storages() maps a strategy's storages onto per-tenant paths <cluster>/<tenant>. Backup contents
 * are also read directly from storage files: a backup_sets index and numbered log piece files,
 * whose SCNs are treated as nanoseconds since the epoch. Listings run one query per cluster, then
 * filter by time and status in memory and sort and page in page().
 */
package com.veldevel.ocp.backup.internal.facadeimpl.proxy;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.obsdk.model.ObRestorePreviewItem;
import com.veldevel.ocp.backup.BackupCommonService;
import com.veldevel.ocp.backup.enums.BackupTenantStatus;
import com.veldevel.ocp.backup.enums.ObBackupTaskType;
import com.veldevel.ocp.backup.enums.RetainMode;
import com.veldevel.ocp.backup.internal.facadeimpl.logical.agent.BackupAgentManager;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.model.ObBackupAbility;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.RestoreDetailHistoryTask;
import com.veldevel.ocp.backup.model.RestoreHistoryTask;
import com.veldevel.ocp.backup.model.RestoreTenantInfo;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObClusterExpirationDataCleanTask;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.request.DataBackupPreCheckParam;
import com.veldevel.ocp.backup.model.dto.request.GetRecoveryDatabaseTablesParam;
import com.veldevel.ocp.backup.model.dto.request.ParseObBackupInfoParam;
import com.veldevel.ocp.backup.model.dto.request.QueryCleanExpirationDataTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryRestoreTaskParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantParam;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.BackupDataSet;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.DataBackupPreCheckResult;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.ObClusterBackupInfo;
import com.veldevel.ocp.backup.model.dto.response.ObStorageTrend;
import com.veldevel.ocp.backup.model.dto.response.ObTenantBackupInfo;
import com.veldevel.ocp.backup.model.dto.response.RecoveryDatabaseTables;
import com.veldevel.ocp.backup.model.dto.response.TargetSchemaCheckResult;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.PageUtils;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/** Backups and restores through the clusters' statements and views (logical ones through the backup agents). */
@Slf4j
@Service
public class ProxyBackupServiceImpl {

    /**
     * Fragments put together into SQL: DATA ends in AND so has() can append the tenant condition;
     * TENANT and AVAILABLE expect the view aliased t; RESTORES lists the columns shared by restore
     * history and progress.
     */
    private static final String DATA = "CDB_OB_BACKUP_STORAGE_INFO WHERE DEST_TYPE = 'BACKUP_DATA' AND";
    private static final String TENANT = " t JOIN DBA_OB_TENANTS o ON o.TENANT_ID = t.TENANT_ID";
    private static final String AVAILABLE = " WHERE t.FILE_STATUS <> 'DELETED'";
    private static final String RESTORES = "JOB_ID, RESTORE_TENANT_NAME, BACKUP_CLUSTER_NAME, BACKUP_TENANT_NAME, "
            + "RESTORE_SCN_DISPLAY RESTORE_TIME, t.STATUS, START_TIMESTAMP CREATE_TIME";

    @Autowired
    private ObClusterRepository clusterRepository;
    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private SystemRootObOperatorFactory operatorFactory;
    @Autowired
    private BackupStorageConfigService storageConfigService;
    @Autowired
    private BackupCommonService backupCommonService;
    @Autowired
    private BackupAgentManager backupAgentManager;
    @Autowired
    private ClusterSyncService clusterSyncService;
    @Autowired
    private ResourcePoolService resourcePoolService;

    /** Sets each tenant's destinations at cluster/tenant under the storages and starts archiving. */
    public void applyStrategy(ObBackupObject backupObject, ObBackupServiceStorageConfig storageConfig) {
        for (ObTenantEntity tenant : tenants(backupObject)) {
            String path = path(tenant);
            // For path c1/t1, the data destination is the storage plus c1/t1/data and the log
            // destination is c1/t1/log, on the log storage when one is set and otherwise on the
            // data storage.
            sys(backupObject.getClusterId()).execute("ALTER SYSTEM SET DATA_BACKUP_DEST = '" + uri(storageConfig
                    .getObBackupStorageBaseInfo(), path + "/data") + "' TENANT = " + tenant.getName());
            sys(backupObject.getClusterId()).execute("ALTER SYSTEM SET LOG_ARCHIVE_DEST = 'LOCATION=" + uri(ObjectUtils
                    .defaultIfNull(storageConfig.getLogBackupStorageBaseInfo(), storageConfig
                            .getObBackupStorageBaseInfo()), path + "/log") + "' TENANT = " + tenant.getName());
        }
        // Archiving then starts for every tenant of the object, including ones that were archiving
        // already.
        startLogBackup(backupObject);
    }

    /** The backups of the object's physically backed up tenants in the time scope. */
    public ObClusterBackupInfo parseObClusterBackupInfo(ObBackupObject backupObject, QueryTimeScope timeScope) {
        ObClusterBackupInfo info = new ObClusterBackupInfo();
        info.setClusterName(cluster(backupObject.getClusterId()).getName());
        info.setDataSets(new ArrayList<>());
        for (ObTenantEntity tenant : tenants(backupObject)) {
            RestoreOfflineTenantRequiredParam storages = physical(backupObject, tenant);
            // Tenants without a physical strategy, or without a backup_sets index in their
            // storage, are left out instead of failing the whole cluster.
            if (storages == null || storageConfigService.readFile(storages.getObBackupStorageBaseInfo(),
                    "data/backup_sets") == null) {
                continue;
            }
            // parseObBackupInfo always returns a single element; its sets are stamped with this
            // tenant's name.
            ObClusterBackupInfo one = parseObBackupInfo(storages, timeScope).get(0);
            one.getDataSets().forEach(set -> set.setTenantName(tenant.getName()));
            info.getDataSets().addAll(one.getDataSets());
            // ObjectUtils min and max ignore nulls, so the cluster's log range spans the earliest
            // start and the latest end over all tenants.
            info.setLogStartTime(ObjectUtils.min(info.getLogStartTime(), one.getLogStartTime()));
            info.setLogEndTime(ObjectUtils.max(info.getLogEndTime(), one.getLogEndTime()));
        }
        return info;
    }

    /** Has each tenant's log archive switch to a new piece every periodDays (1 to 7) days. */
    public void openLogBackupPieceSwitch(ObBackupObject backupObject, Long periodDays) {
        ExceptionUtils.require(periodDays != null && periodDays >= 1 && periodDays <= 7,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "periodDays");
        for (ObTenantEntity tenant : tenants(backupObject)) {
            RestoreOfflineTenantRequiredParam storages = physical(backupObject, tenant);
            ExceptionUtils.illegalArgs(storages != null, "no physical backup strategy covers " + tenant.getName());
            // The log storage from storages() already ends in <cluster>/<tenant>, and log is
            // appended to it; e.g. periodDays 3 gives PIECE_SWITCH_INTERVAL=3d.
            sys(backupObject.getClusterId()).execute("ALTER SYSTEM SET LOG_ARCHIVE_DEST = 'LOCATION=" + uri(storages
                    .getLogBackupStorageBaseInfo(), "log") + " PIECE_SWITCH_INTERVAL=" + periodDays + "d' TENANT = "
                    + tenant.getName());
        }
    }

    public void setBackupDestination(ObBackupObject backupObject) {
        for (ObTenantEntity tenant : tenants(backupObject)) {
            // Each tenant is handled as its own object, so its own strategy supplies the storages
            // and applyStrategy starts archiving for that tenant only.
            ObBackupObject object = new ObBackupObject(backupObject.getClusterId(), tenant.getId());
            ExceptionUtils.illegalArgs(physical(object, tenant) != null, "no physical backup strategy covers "
                    + tenant.getName());
            applyStrategy(object, backupCommonService.getBackupStrategy(object).getObBackupStorageConfig());
        }
    }

    /** The backup object of the cluster's tenant (or the cluster); COMMON_NOT_FOUND for another's. */
    public ObBackupObject buildBackupObject(Long clusterId, Long tenantId) {
        // An unknown cluster throws COMMON_NOT_FOUND; a given tenant must belong to the cluster.
        cluster(clusterId);
        ExceptionUtils.notFound(tenantId == null || clusterId.equals(tenantRepository.nullSafeGet(tenantId)
                .getObClusterId()), ErrorCodes.COMMON_NOT_FOUND, "tenant " + tenantId + " of cluster " + clusterId);
        return new ObBackupObject(clusterId, tenantId);
    }

    public RestoreDetailHistoryTask getRestoreTask(QueryRestoreTaskParam param) {
        ObClusterEntity cluster = cluster(param.getObBackupObject().getClusterId());
        // The cluster id and name are bound as the first two parameters, and the union from
        // restores() adds the destination and set list columns.
        List<RestoreDetailHistoryTask> tasks = sys(cluster.getId()).query("SELECT ? CLUSTER_ID, ? CLUSTER_NAME, r.* "
                + "FROM " + restores(", BACKUP_DEST, BACKUP_SET_LIST") + " WHERE JOB_ID = ?",
                RestoreDetailHistoryTask.class, cluster.getId(), cluster.getName(), param.getTaskId());
        ExceptionUtils.notFound(!tasks.isEmpty(), ErrorCodes.COMMON_NOT_FOUND, "restore task " + param.getTaskId());
        return tasks.get(0);
    }

    /** After each backup set of the object started in the range, the bytes of its sets so far. */
    public ObStorageTrend queryStorageTrend(ObBackupObject backupObject, OffsetDateTime startTime,
            OffsetDateTime endTime, Pageable pageable) {
        // The window sum runs over all non-deleted sets the query returns, in start order, before
        // the time filter. Sets of 10, 20 and 5 bytes give totals 10, 30 and 35.
        return trend(clusters(backupObject, null), "t.TENANT_ID OB_TENANT_ID, TENANT_NAME, BACKUP_SET_ID, "
                + "START_TIMESTAMP START_TIME, START_TIMESTAMP COLLECT_TIME, SUM(OUTPUT_BYTES) OVER (ORDER BY "
                + "START_TIMESTAMP) TOTAL_OUTPUT_BYTES FROM CDB_OB_BACKUP_SET_FILES" + tenant(backupObject)
                + AVAILABLE, startTime, endTime, pageable);
    }

    /** Deletes each tenant's backup sets: all, or (by default) those before its latest successful full one. */
    public void cleanBackupFile(ObBackupObject backupObject, RetainMode retainMode) {
        ObOperator sys = sys(backupObject.getClusterId());
        for (ObTenantEntity tenant : tenants(backupObject)) {
            // With RETAIN_NONE, keep is Long.MAX_VALUE and every set id falls below it. Otherwise
            // keep is the highest successful full set id, so with successful full sets 3 and 7,
            // sets 1 to 6 are deleted; with none, keep is 0.
            Long keep = retainMode == RetainMode.RETAIN_NONE ? Long.MAX_VALUE : sys.query("SELECT "
                    + "COALESCE(MAX(BACKUP_SET_ID), 0) FROM CDB_OB_BACKUP_SET_FILES t" + AVAILABLE + " AND TENANT_ID "
                    + "= ? AND BACKUP_TYPE = 'FULL' AND STATUS = 'SUCCESS'", Long.class, tenant.getObTenantId()).get(0);
            for (Long set : sys.query("SELECT BACKUP_SET_ID FROM CDB_OB_BACKUP_SET_FILES t" + AVAILABLE + " AND "
                    + "TENANT_ID = ? AND BACKUP_SET_ID < ?", Long.class, tenant.getObTenantId(), keep)) {
                sys.execute("ALTER SYSTEM DELETE BACKUPSET " + set + " TENANT = " + tenant.getName());
            }
        }
    }

    public BackupCommonResponse startLogBackup(ObBackupObject backupObject) {
        return logBackup(backupObject, "ARCHIVELOG");
    }

    public BackupCommonResponse stopLogBackup(ObBackupObject backupObject) {
        return logBackup(backupObject, "NOARCHIVELOG");
    }

    public BackupCommonResponse suspendLogBackup(ObBackupObject backupObject) {
        // Unlike start and stop, the destination-state actions are issued for every tenant,
        // archiving or not.
        return logBackup(backupObject, "SET LOG_ARCHIVE_DEST_STATE = 'DEFER'");
    }

    public BackupCommonResponse resumeLogBackup(ObBackupObject backupObject) {
        return logBackup(backupObject, "SET LOG_ARCHIVE_DEST_STATE = 'ENABLE'");
    }

    /** A strategy must cover the object; physically, each tenant needs a data destination and no running backup. */
    public DataBackupPreCheckResult dataBackupPreCheck(DataBackupPreCheckParam param) {
        ObBackupObject object = param.getObBackupObject();
        OcpBackupStrategy strategy = backupCommonService.getBackupStrategy(object);
        DataBackupPreCheckResult result = new DataBackupPreCheckResult();
        // No strategy gives one failed item. A logical strategy passes every tenant. Under a
        // physical strategy, a tenant fails if it lacks a data destination or has a set still
        // DOING.
        result.setFailedItems(strategy == null ? List.of("no backup strategy") : tenants(object).stream().filter(
                t -> strategy.getBackupMode() == BackupMode.PHYSICAL_BACKUP && (!has(object, DATA, t) || has(object,
                        "CDB_OB_BACKUP_SET_FILES WHERE STATUS = 'DOING' AND", t))).map(t -> t.getName()
                        + ": no data backup destination, or a backup running").toList());
        result.setPassed(result.getFailedItems().isEmpty());
        return result;
    }

    /** Backs each tenant up as its strategy says; the jobs' (physically, the backup sets') ids. */
    public BackupCommonResponse backupNow(BackupNowParam param) {
        ObBackupObject object = param.getObBackupObject();
        OcpBackupStrategy strategy = backupCommonService.getBackupStrategy(object);
        // Without a strategy, illegalArgs throws before any statement runs.
        ExceptionUtils.illegalArgs(strategy != null, "no backup strategy covers " + object);
        boolean physical = strategy.getBackupMode() == BackupMode.PHYSICAL_BACKUP;
        if (physical) {
            // Under a physical strategy, archiving starts before the data backups.
            startLogBackup(object);
        }
        List<BackupObjectOpsResult> results = new ArrayList<>();
        for (ObTenantEntity tenant : tenants(object)) {
            if (physical) {
                sys(object.getClusterId()).execute("ALTER SYSTEM BACKUP " + (param.isIncremental() ? "INCREMENTAL "
                        : "") + "TENANT = " + tenant.getName());
            }
            // Each result is marked successful. Physically its ids hold the tenant's highest
            // backup set id, read right after the backup is issued; logically they hold the
            // agent's job id.
            results.add(new BackupObjectOpsResult(true, physical ? sys(object.getClusterId()).query("SELECT "
                    + "MAX(BACKUP_SET_ID) FROM CDB_OB_BACKUP_SET_FILES WHERE TENANT_ID = ?", Long.class,
                    tenant.getObTenantId()) : List.of(backupAgentManager.startLogicalBackup(new ObBackupObject(
                            object.getClusterId(), tenant.getId()), strategy.getObBackupStorageConfig()
                            .getObBackupStorageBaseInfo()))));
        }
        return response(ObBackupTaskType.DATA_BACKUP_NOW, results);
    }

    /** Data backups start under a strategy or on tenants with a data destination. */
    public ObBackupAbility getObBackupAbility(ObBackupObject backupObject) {
        // Tenants that already have a data backup destination; the incremental and log abilities
        // look only at these.
        List<ObTenantEntity> ready = tenants(backupObject).stream().filter(t -> has(backupObject, DATA, t)).toList();
        ObBackupAbility ability = new ObBackupAbility();
        ability.setDataBackup(!ready.isEmpty() || backupCommonService.getBackupStrategy(backupObject) != null);
        ability.setIncrementalBackup(ready.stream().anyMatch(t -> has(backupObject, "CDB_OB_BACKUP_SET_FILES WHERE "
                + "BACKUP_TYPE = 'FULL' AND", t)));
        ability.setLogBackup(ready.stream().anyMatch(t -> has(backupObject, "CDB_OB_BACKUP_STORAGE_INFO WHERE "
                + "DEST_TYPE = 'ARCHIVE_LOG' AND", t)));
        return ability;
    }

    public Page<DataBackupHistoryWrapperTask> listDataBackupTasks(QueryDataBackupTaskParam param) {
        return dataBackupTasks(param, param.getPageable());
    }

    /** Per tenant, its latest data backup task with the count and bytes of all its tasks. */
    public Page<DataBackupHistoryWrapperTask> listDataBackupTaskCollectStatistics(QueryDataBackupTaskParam param) {
        // Tasks are keyed by cluster and tenant, and on a duplicate the later task is kept, taking
        // the earlier count plus one and the summed bytes. Tasks of 100, 200 and 300 bytes give
        // count 3 and total 600, with the third's other fields. The rows arrive in start order
        // because an unpaged sort keeps the query's order.
        return page(new ArrayList<>(dataBackupTasks(param, Pageable.unpaged()).stream().collect(Collectors.toMap(
                t -> t.getClusterId() + "/" + t.getObTenantId(), t -> t, (a, b) -> {
                    b.setTaskCount(a.getTaskCount() + 1);
                    b.setTotalOutputBytes(a.getTotalOutputBytes() + b.getTotalOutputBytes());
                    return b;
                })).values()), param.getPageable());
    }

    public Page<LogBackupWrapperTask> listLogBackupTasks(QueryLogBackupTaskParam param) {
        return list(clusters(param.getObBackupObject(), param.getClusterNameLike()), LogBackupWrapperTask.class,
                "TENANT_NAME, ROUND_ID, t.STATUS, START_SCN_DISPLAY START_TIME, CHECKPOINT_SCN_DISPLAY CHECKPOINT, "
                        + "OUTPUT_BYTES FROM CDB_OB_ARCHIVELOG_SUMMARY" + tenant(param.getObBackupObject()),
                param.getStartTime(),
                param.getEndTime(), param.getStatusList(), param.getPageable());
    }

    public Page<ObClusterExpirationDataCleanTask> listCleanExpirationDataTasks(
            QueryCleanExpirationDataTaskParam param) {
        // No status list is passed, so clean tasks of every status are listed.
        return list(clusters(param.getObBackupObject(), param.getClusterNameLike()),
                ObClusterExpirationDataCleanTask.class, "TENANT_NAME, "
                + "JOB_ID, t.STATUS, START_TIMESTAMP START_TIME, END_TIMESTAMP END_TIME FROM "
                + "CDB_OB_BACKUP_DELETE_JOB_HISTORY" + tenant(param.getObBackupObject()),
                param.getStartTime(), param.getEndTime(), null, param.getPageable());
    }

    public Page<RestoreHistoryTask> listRestoreTasks(QueryRestoreTaskParam param) {
        return restoreTasks(param, ".*");
    }

    /** The restores restore drills started, whose tenants they name tenant_drill_id_time. */
    public Page<RestoreHistoryTask> listSamplingInspectRestoreTasks(QueryRestoreTaskParam param) {
        // The pattern matches names such as t1_drill_5_30.
        return restoreTasks(param, ".*_drill_\\d+_\\d+");
    }

    /** Each backup set started in the range, with the bytes of its cluster's sets up to it. */
    public ObStorageTrend queryAllClustersStorageTrend(OffsetDateTime startTime, OffsetDateTime endTime,
            Pageable pageable) {
        // Covers every cluster without the tenant join, so each cluster's running sum includes all
        // of its tenants' sets.
        return trend(clusters(null, null), "START_TIMESTAMP START_TIME, SUM(OUTPUT_BYTES) OVER (ORDER BY "
                + "START_TIMESTAMP) TOTAL_OUTPUT_BYTES FROM CDB_OB_BACKUP_SET_FILES", startTime, endTime, pageable);
    }

    private ObStorageTrend trend(List<ObClusterEntity> clusters, String query, OffsetDateTime start,
            OffsetDateTime end, Pageable pageable) {
        ObStorageTrend trend = new ObStorageTrend();
        // The rows are read as DataBackupHistoryWrapperTask and filtered by start time only; the
        // page content becomes the trend's points.
        trend.setPoints(list(clusters, DataBackupHistoryWrapperTask.class, query, start, end, null, pageable)
                .getContent());
        return trend;
    }

    /** The sets at a tenant's backup path ended in the time scope, and its archived log's range. */
    public List<ObClusterBackupInfo> parseObBackupInfo(ParseObBackupInfoParam param, QueryTimeScope timeScope) {
        ObClusterBackupInfo info = new ObClusterBackupInfo();
        info.setDataSets(new ArrayList<>());
        for (String[] set : sets(param.getObBackupStorageBaseInfo())) {
            // Cluster and tenant names come from the index lines themselves, so the last line's
            // names win.
            info.setClusterName(set[6]);
            info.setTenantName(set[4]);
            OffsetDateTime end = time(set[2]);
            // Only sets whose time falls within the scope are kept; a null bound leaves that side
            // open.
            if (within(end, timeScope.getStartTime(), timeScope.getEndTime())) {
                info.getDataSets().add(new BackupDataSet(Long.valueOf(set[0]), set[1], end, Long.valueOf(set[3])));
            }
        }
        List<String[]> pieces = pieces(param.getLogBackupStorageBaseInfo());
        // The log range runs from the first piece's start to the last piece's end; with no pieces
        // both stay null.
        if (!pieces.isEmpty()) {
            info.setLogStartTime(time(pieces.get(0)[0]));
            info.setLogEndTime(time(pieces.get(pieces.size() - 1)[1]));
        }
        return List.of(info);
    }

    /** Restores into a new tenant on a pool of its own (or, naming an existing tenant, recovers into it). */
    public RestoreTenantInfo restore(RestoreTenantParam param) {
        RestoreOnlineTenantRequiredParam online = param.getRestoreOnlineTenantRequiredParam();
        // An online restore that names an existing tenant id becomes a table and database recovery
        // instead.
        if (param.getBackupTenantStatus() == BackupTenantStatus.ONLINE
                && online.getRestoreTenantInfoParam() != null && online.getRestoreTenantInfoParam().getId() != null) {
            return recover(param);
        }
        RestoreOfflineTenantRequiredParam restore = offline(param);
        String name = restore.getRestoreTenantName();
        ExceptionUtils.require(name != null && name.matches("\\w+"), ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "restoreTenantName");
        Long clusterId = restore.getRestoreClusterId();
        ObOperator sys = sys(clusterId);
        RestoreTenantInfo info = new RestoreTenantInfo();
        try {
            // Creates <name>_unit and <name>_pool for the new tenant.
            pool(sys, name);
            if (restore.getBackupMode() == BackupMode.LOGICAL_BACKUP) {
                sys.execute("CREATE TENANT " + name + " RESOURCE_POOL_LIST = ('" + name + "_pool')");
                // Syncing brings the new tenant into the metadb, so its id can be found by name
                // for the agent.
                clusterSyncService.syncTenants(clusterId);
                info.setRestoreJobId(backupAgentManager.startLogicalRestore(restore.getObBackupStorageBaseInfo(),
                        restore.getSourceTenantName(), tenantRepository.findByObClusterId(clusterId).stream()
                                .filter(t -> name.equals(t.getName())).findFirst().orElseThrow().getId()));
                return info;
            }
            // The FROM clause of from() supplies the data and log destinations and the optional
            // UNTIL TIME.
            sys.execute("ALTER SYSTEM RESTORE " + name + from(restore) + " WITH 'pool_list=" + name + "_pool'");
        } catch (OcpException e) {
            // Only an OcpException triggers cleanup: the tenant is dropped, the metadb is resynced
            // and unused units are released before rethrowing.
            sys.execute("DROP TENANT IF EXISTS " + name + " FORCE");
            clusterSyncService.syncTenants(clusterId);
            resourcePoolService.tryDeleteUnusedUnit(clusterId);
            throw e;
        }
        clusterSyncService.syncTenants(clusterId);
        // The restore's job id is the highest JOB_ID recorded for the tenant name, taken from
        // history and progress together.
        info.setRestoreJobId(sys.query("SELECT MAX(JOB_ID) FROM " + restores("") + " WHERE RESTORE_TENANT_NAME = ?",
                Long.class, name).get(0));
        return info;
    }

    /** What a physical restore reads: the last backup set ended by the time, the log pieces after it. */
    public List<ObRestorePreviewItem> restorePreview(RestoreTenantParam param) {
        RestoreOfflineTenantRequiredParam restore = offline(param);
        // Without a restore time, every set and piece qualifies.
        OffsetDateTime until = ObjectUtils.defaultIfNull(restore.getRestoreTime(), OffsetDateTime.MAX);
        // The last set in index order whose SCN time is not after the restore time; none gives
        // BACKUP_OPERATION_FAILED.
        String[] set = sets(restore.getObBackupStorageBaseInfo()).stream().filter(s -> !time(s[2]).isAfter(until))
                .reduce((a, b) -> b).orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.BACKUP_OPERATION_FAILED,
                        "no backup set ends before the time"));
        List<ObRestorePreviewItem> items = new ArrayList<>(List.of(new ObRestorePreviewItem("BACKUP_SET",
                Long.valueOf(set[0]), "data/backup_set_" + set[0], time(set[2]))));
        List<String[]> pieces = pieces(restore.getLogBackupStorageBaseInfo());
        for (int i = 0; i < pieces.size(); i++) {
            // Pieces are numbered from 1 in file order. Take a set at SCN 500, pieces [100,400],
            // [400,900] and [900,1200], and a limit of 1000: piece 1 ends before the set and is
            // skipped, while pieces 2 and 3 are listed.
            if (Long.parseLong(pieces.get(i)[1]) > Long.parseLong(set[2]) && !time(pieces.get(i)[0]).isAfter(until)) {
                items.add(new ObRestorePreviewItem("BACKUP_PIECE", i + 1L, "log/piece_" + (i + 1),
                        time(pieces.get(i)[1])));
            }
        }
        return items;
    }

    public void addRestoreSources(long restoreClusterId, List<String> restoreSources) {
        // Single quotes are doubled so each URI stays one SQL literal.
        restoreSources.forEach(uri -> sys(restoreClusterId).execute("ALTER SYSTEM ADD RESTORE SOURCE '"
                + uri.replace("'", "''") + "'"));
    }

    public void clearRestoreSource(long restoreClusterId) {
        sys(restoreClusterId).execute("ALTER SYSTEM CLEAR RESTORE SOURCE");
    }

    public ObTenantBackupInfo parseObTenantBackupInfo(ObBackupObject backupObject, QueryTimeScope timeScope) {
        // Copies the single parsed result into the tenant-level response.
        return copy(parseObBackupInfo(storages(backupObject), timeScope).get(0), new ObTenantBackupInfo());
    }

    /** The databases (whose names contain the one given) a restore to the time brings. */
    public RecoveryDatabaseTables getRecoveryDatabases(GetRecoveryDatabaseTablesParam param) {
        RecoveryDatabaseTables result = new RecoveryDatabaseTables();
        // Each recovery entry is [database, table]; lower() turns a null name into a filter that
        // matches every database.
        result.setDatabases(recoveryTables(param.getObBackupObject(), param.getRestoreTime()).stream()
                .map(t -> t[0]).filter(d -> d.contains(lower(param.getDatabaseName()))).distinct().toList());
        return result;
    }

    /** The tables (database.table, names containing those given) a restore to the time brings. */
    public RecoveryDatabaseTables getRecoveryTables(GetRecoveryDatabaseTablesParam param) {
        RecoveryDatabaseTables result = new RecoveryDatabaseTables();
        result.setTables(recoveryTables(param.getObBackupObject(), param.getRestoreTime()).stream()
                .filter(t -> t[0].contains(lower(param.getDatabaseName())) && t[1].contains(lower(param
                        .getTableName()))).map(t -> t[0] + "." + t[1]).toList());
        return result;
    }

    /** The tables a restore into an existing tenant brings that it has already. */
    public TargetSchemaCheckResult checkTargetSchema(RestoreOnlineTenantRequiredParam param) {
        Long target = param.getRestoreTenantInfoParam().getId();
        ExceptionUtils.require(target != null, ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "restoreTenantInfoParam.id");
        List<String> objects = recoveryObjects(param);
        // The target's base tables, lowercased to match recoveryObjects.
        List<String> existing = operatorFactory.createTenantObOperator(target).query("SELECT LOWER(CONCAT("
                + "TABLE_SCHEMA, '.', TABLE_NAME)) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'",
                String.class);
        TargetSchemaCheckResult result = new TargetSchemaCheckResult();
        // A restored table conflicts when the request selects it, by database.* or by exact name,
        // and the target already has it; e.g. sales.* with an existing sales.orders reports
        // sales.orders.
        result.setConflictTables(recoveryTables(param.getObBackupObject(), param.getRestoreTime()).stream()
                .filter(t -> objects.contains(t[0] + ".*") || objects.contains(t[0] + "." + t[1]))
                .map(t -> t[0] + "." + t[1]).filter(existing::contains).toList());
        result.setPassed(result.getConflictTables().isEmpty());
        return result;
    }

    /** Recovers databases and tables into an existing tenant through an auxiliary tenant on a pool of its own. */
    private RestoreTenantInfo recover(RestoreTenantParam param) {
        RestoreOnlineTenantRequiredParam online = param.getRestoreOnlineTenantRequiredParam();
        List<String> objects = recoveryObjects(online);
        // Called for its check that the restore time lies within the backup, which throws before
        // any statement runs.
        recoveryTables(online.getObBackupObject(), online.getRestoreTime());
        ObTenantEntity target = tenantRepository.nullSafeGet(online.getRestoreTenantInfoParam().getId());
        ObOperator sys = sys(target.getObClusterId());
        // The auxiliary pool is named <target>_aux_pool.
        String aux = target.getName() + "_aux";
        try {
            pool(sys, aux);
            sys.execute("ALTER SYSTEM RECOVER TABLE " + String.join(", ", objects) + " TO TENANT " + target.getName()
                    + from(offline(param)) + " WITH 'pool_list=" + aux + "_pool'");
        } finally {
            // Unused units are released whether or not the statements succeed.
            resourcePoolService.tryDeleteUnusedUnit(target.getObClusterId());
        }
        RestoreTenantInfo info = new RestoreTenantInfo();
        // The job id is the highest recover-table job recorded for the target tenant.
        info.setRestoreJobId(sys.query("SELECT MAX(JOB_ID) FROM CDB_OB_RECOVER_TABLE_JOB_HISTORY WHERE "
                + "TARGET_TENANT_NAME = ?", Long.class, target.getName()).get(0));
        return info;
    }

    /** The objects a restore into an existing tenant names: database.* or database.table. */
    private static List<String> recoveryObjects(RestoreOnlineTenantRequiredParam param) {
        List<String> objects = new ArrayList<>();
        // Databases become database.*, and all names are lowercased. ["Sales"] plus table
        // ["hr.Staff"] gives [sales.*, hr.staff]; a table without a database fails the pattern
        // check.
        ObjectUtils.defaultIfNull(param.getDatabaseList(), List.<String>of()).forEach(d -> objects.add(d + ".*"));
        objects.addAll(ObjectUtils.defaultIfNull(param.getTableList(), List.of()));
        objects.replaceAll(String::toLowerCase);
        ExceptionUtils.require(!objects.isEmpty() && objects.stream().allMatch(o -> o.matches("\\w+\\.(\\w+|\\*)")),
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "databaseList, tableList");
        return objects;
    }

    /** The tables (database, table) of the set a restore to the time (within the backup) starts from. */
    private List<String[]> recoveryTables(ObBackupObject backupObject, OffsetDateTime restoreTime) {
        RestoreOfflineTenantRequiredParam restore = storages(backupObject);
        List<String[]> pieces = pieces(restore.getLogBackupStorageBaseInfo());
        // The last set in index order whose SCN time is not after the restore time; a null restore
        // time leaves no set, and the check below fails.
        String[] set = restoreTime == null ? null : sets(restore.getObBackupStorageBaseInfo()).stream()
                .filter(s -> !time(s[2]).isAfter(restoreTime)).reduce((a, b) -> b).orElse(null);
        // The time may not pass the last piece's end, or the set's own time when there are no
        // pieces; the && keeps restoreTime non-null here.
        ExceptionUtils.require(set != null && !restoreTime.isAfter(time(pieces.isEmpty() ? set[2]
                : pieces.get(pieces.size() - 1)[1])), ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "restoreTime " + restoreTime + " is outside the backup");
        // The set's tables file holds one database and table per line, separated by a space.
        return storageConfigService.readFile(restore.getObBackupStorageBaseInfo(), "data/backup_set_" + set[0]
                + "/tables").lines().map(line -> line.split(" ")).toList();
    }

    private static String lower(String name) {
        return name == null ? "" : name.toLowerCase();
    }

    private static void pool(ObOperator sys, String name) {
        // One unit of 1 CPU and 2G of memory, pooled with one unit in every zone; zones z1 and z2
        // give ZONE_LIST = ('z1', 'z2').
        sys.execute("CREATE RESOURCE UNIT " + name + "_unit MAX_CPU = 1, MEMORY_SIZE = '2G'");
        sys.execute("CREATE RESOURCE POOL " + name + "_pool UNIT = '" + name + "_unit', UNIT_NUM = 1, ZONE_LIST = ("
                + sys.query("SELECT ZONE FROM DBA_OB_ZONES", String.class).stream().map(z -> "'" + z + "'")
                        .collect(Collectors.joining(", ")) + ")");
    }

    /** The FROM '<data>,<log>' [UNTIL TIME = '...'] of a restore. */
    private String from(RestoreOfflineTenantRequiredParam restore) {
        // The time is rendered by Timestamp.toString, which formats it in the JVM's default time
        // zone.
        return " FROM '" + uri(restore.getObBackupStorageBaseInfo(), "data") + "," + uri(restore
                .getLogBackupStorageBaseInfo(), "log") + "'" + (restore.getRestoreTime() == null ? ""
                        : " UNTIL TIME = '" + Timestamp.from(restore.getRestoreTime().toInstant()) + "'");
    }

    public void cancelRestoreTask(ObBackupObject backupObject, Long taskId) {
        // Only restores still in progress are found; finished ones give COMMON_NOT_FOUND.
        List<String> tenant = sys(backupObject.getClusterId()).query("SELECT RESTORE_TENANT_NAME FROM "
                + "CDB_OB_RESTORE_PROGRESS WHERE JOB_ID = ?", String.class, taskId);
        ExceptionUtils.notFound(!tenant.isEmpty(), ErrorCodes.COMMON_NOT_FOUND, "running restore task " + taskId);
        sys(backupObject.getClusterId()).execute("ALTER SYSTEM CANCEL RESTORE " + tenant.get(0));
    }

    /** ALTER SYSTEM action for each tenant (not archiving ones to start, nor others to stop). */
    private BackupCommonResponse logBackup(ObBackupObject backupObject, String action) {
        List<BackupObjectOpsResult> results = new ArrayList<>();
        for (ObTenantEntity tenant : tenants(backupObject)) {
            // A tenant counts as archiving when it has any CDB_OB_ARCHIVELOG row.
            boolean archiving = has(backupObject, "CDB_OB_ARCHIVELOG WHERE", tenant);
            // ARCHIVELOG is issued only to tenants not yet archiving and NOARCHIVELOG only to
            // archiving ones, while the destination-state actions go to every tenant.
            if (action.equals("ARCHIVELOG") ? !archiving : archiving || !action.equals("NOARCHIVELOG")) {
                sys(backupObject.getClusterId()).execute("ALTER SYSTEM " + action + " TENANT = " + tenant.getName());
            }
            // Each result holds the tenant's highest archive round id.
            results.add(new BackupObjectOpsResult(true, sys(backupObject.getClusterId()).query("SELECT "
                    + "MAX(ROUND_ID) FROM CDB_OB_ARCHIVELOG_SUMMARY WHERE TENANT_ID = ?", Long.class,
                    tenant.getObTenantId())));
        }
        return response(ObBackupTaskType.LOG_BACKUP, results);
    }

    private static BackupCommonResponse response(ObBackupTaskType type, List<BackupObjectOpsResult> results) {
        return BackupCommonResponse.builder().obBackupTaskType(type).backupObjectOpsResultList(results).build();
    }

    private boolean has(ObBackupObject backupObject, String viewWhere, ObTenantEntity tenant) {
        // viewWhere must end in WHERE or AND, since the tenant condition is appended; the result
        // is true when any row matches.
        return !sys(backupObject.getClusterId()).query("SELECT 1 FROM " + viewWhere + " TENANT_ID = ?", Long.class,
                tenant.getObTenantId()).isEmpty();
    }

    private String path(ObTenantEntity tenant) {
        // Gives <cluster name>/<tenant name>; an unknown cluster throws NoSuchElementException.
        return clusterRepository.findById(tenant.getObClusterId()).orElseThrow().getName() + "/" + tenant.getName();
    }

    private ObOperator sys(Long clusterId) {
        return operatorFactory.createObOperator(clusterId);
    }

    private List<ObTenantEntity> tenants(ObBackupObject backupObject) {
        // The object's tenant alone, or else every tenant of its cluster except sys.
        return backupObject.getTenantId() != null ? List.of(tenantRepository.nullSafeGet(backupObject.getTenantId()))
                : tenantRepository.findByObClusterId(backupObject.getClusterId()).stream()
                        .filter(t -> !"sys".equals(t.getName())).toList();
    }

    private ObClusterEntity cluster(Long clusterId) {
        return clusterRepository.findById(clusterId).orElseThrow(() -> new NotFoundException(
                ErrorCodes.COMMON_NOT_FOUND, "cluster " + clusterId));
    }

    /** The tenant's backup paths under its strategy's storages; null unless that is physical. */
    private RestoreOfflineTenantRequiredParam physical(ObBackupObject backupObject, ObTenantEntity tenant) {
        ObBackupObject object = new ObBackupObject(backupObject.getClusterId(), tenant.getId());
        OcpBackupStrategy strategy = backupCommonService.getBackupStrategy(object);
        // A logical strategy or none gives null, which callers treat as not physically backed up.
        return strategy == null || strategy.getBackupMode() != BackupMode.PHYSICAL_BACKUP ? null : storages(object);
    }

    private String uri(ObBackupStorageBaseInfo storage, String path) {
        // Single quotes are doubled so the URI can sit inside a SQL string literal.
        return storageConfigService.buildDestinationUri(sub(storage, path)).replace("'", "''");
    }

    private static ObBackupStorageBaseInfo sub(ObBackupStorageBaseInfo storage, String path) {
        // Works on a copy, so the strategy's storage keeps its path.
        ObBackupStorageBaseInfo sub = copy(storage, new ObBackupStorageBaseInfo());
        // Trailing slashes collapse into one before the path is appended; /bk and /bk// both give
        // /bk/c1/t1 for c1/t1.
        sub.setPath(storage.getPath().replaceFirst("/*$", "/") + path);
        return sub;
    }

    /** The restore as one from backup paths (an online one's under its strategy's storages). */
    private RestoreOfflineTenantRequiredParam offline(RestoreTenantParam param) {
        if (param.getBackupTenantStatus() == BackupTenantStatus.OFFLINE) {
            return param.getRestoreOfflineTenantRequiredParam();
        }
        // An online restore starts from its strategy's paths, and same-named properties of the
        // online request, such as the restore time, then override them.
        RestoreOfflineTenantRequiredParam restore = storages(param.getRestoreOnlineTenantRequiredParam()
                .getObBackupObject());
        BeanUtils.copyProperties(param.getRestoreOnlineTenantRequiredParam(), restore);
        return restore;
    }

    /**
     * Requires a strategy and a tenant in the object, otherwise illegalArgs or the tenant lookup
     * fails.
     */
    public RestoreOfflineTenantRequiredParam storages(ObBackupObject object) {
        RestoreOfflineTenantRequiredParam restore = new RestoreOfflineTenantRequiredParam();
        OcpBackupStrategy strategy = backupCommonService.getBackupStrategy(object);
        ExceptionUtils.illegalArgs(strategy != null, "no backup strategy covers " + object);
        ObTenantEntity tenant = tenantRepository.nullSafeGet(object.getTenantId());
        String path = path(tenant);
        ObBackupServiceStorageConfig storages = strategy.getObBackupStorageConfig();
        restore.setBackupMode(strategy.getBackupMode());
        restore.setSourceTenantName(tenant.getName());
        // Logical storage keeps its root, since the agent adds logical/<tenant>; physical storage
        // gets <cluster>/<tenant>.
        restore.setObBackupStorageBaseInfo(strategy.getBackupMode() == BackupMode.LOGICAL_BACKUP
                ? storages.getObBackupStorageBaseInfo() : sub(storages.getObBackupStorageBaseInfo(), path));
        // The log storage always gets the tenant path, and falls back to the data storage when
        // none is set.
        restore.setLogBackupStorageBaseInfo(sub(ObjectUtils.defaultIfNull(storages.getLogBackupStorageBaseInfo(),
                storages.getObBackupStorageBaseInfo()), path));
        return restore;
    }

    /** The set index lines: id, type, min restore SCN, bytes, tenant, tenant id, cluster. */
    private List<String[]> sets(ObBackupStorageBaseInfo storage) {
        String sets = storageConfigService.readFile(storage, "data/backup_sets");
        // A missing index gives COMMON_NOT_FOUND; each line splits into space-separated fields.
        ExceptionUtils.notFound(sets != null, ErrorCodes.COMMON_NOT_FOUND, "backup sets in " + storage.getPath());
        return sets.lines().map(line -> line.split(" ")).toList();
    }

    /** Each log piece's start and end SCNs (nanoseconds). */
    private List<String[]> pieces(ObBackupStorageBaseInfo storage) {
        List<String[]> pieces = new ArrayList<>();
        String piece;
        // Reads log/piece_1, log/piece_2 and so on until a read returns null; only each piece's
        // first line counts, and an empty piece throws.
        while ((piece = storageConfigService.readFile(storage, "log/piece_" + (pieces.size() + 1))) != null) {
            pieces.add(piece.lines().findFirst().orElseThrow().split(" "));
        }
        return pieces;
    }

    private static OffsetDateTime time(String scn) {
        // An SCN of 2500000000 gives 2.5 seconds after the epoch, in UTC.
        return Instant.ofEpochSecond(0, Long.parseLong(scn)).atOffset(ZoneOffset.UTC);
    }

    private Page<DataBackupHistoryWrapperTask> dataBackupTasks(QueryDataBackupTaskParam param, Pageable pageable) {
        // TASK_COUNT 1 and TOTAL_OUTPUT_BYTES equal to OUTPUT_BYTES give every row a starting
        // point for the statistics merge; a given backup set id is appended as a further
        // condition.
        return list(clusters(param.getObBackupObject(), param.getClusterNameLike()), DataBackupHistoryWrapperTask.class,
                "t.TENANT_ID OB_TENANT_ID, TENANT_NAME, BACKUP_SET_ID, BACKUP_TYPE, t.STATUS, START_TIMESTAMP "
                        + "START_TIME, END_TIMESTAMP END_TIME, OUTPUT_BYTES, 1 TASK_COUNT, OUTPUT_BYTES "
                        + "TOTAL_OUTPUT_BYTES FROM "
                        + "CDB_OB_BACKUP_SET_FILES" + tenant(param.getObBackupObject()) + AVAILABLE
                        + (param.getBackupSetId() == null ? ""
                        : " AND BACKUP_SET_ID = " + param.getBackupSetId()) + " ORDER BY START_TIMESTAMP",
                param.getStartTime(), param.getEndTime(), param.getStatusList(), pageable);
    }

    private Page<RestoreHistoryTask> restoreTasks(QueryRestoreTaskParam param, String tenantNames) {
        // Every matching row is read unpaged, then filtered by tenant-name pattern and by backup
        // and restore cluster names (an empty list accepts any), and only then paged.
        return page(list(clusters(param.getObBackupObject(), null), RestoreHistoryTask.class, "r.* FROM " + restores(""),
                param.getStartTime(), param.getEndTime(), param.getStatusList(), Pageable.unpaged())
                .filter(t -> t.getRestoreTenantName().matches(tenantNames) && any(param.getBackupClusterNameList(),
                        t.getBackupClusterName()) && any(param.getRestoreClusterNameList(), t.getClusterName()))
                .toList(), param.getPageable());
    }

    private static String restores(String columns) {
        // History rows carry their finish time and rows still in progress carry NULL; the extra
        // columns go into both halves of the union.
        return "(SELECT " + RESTORES + ", FINISH_TIMESTAMP FINISH_TIME" + columns + " FROM CDB_OB_RESTORE_HISTORY t "
                + "UNION ALL SELECT " + RESTORES + ", NULL" + columns + " FROM CDB_OB_RESTORE_PROGRESS t) r";
    }

    /** The tenant join, of the object's tenant only when it names one. */
    private String tenant(ObBackupObject backupObject) {
        // Only a named tenant narrows the join to its tenant id.
        return TENANT + (backupObject == null || backupObject.getTenantId() == null ? "" : " AND t.TENANT_ID = "
                + tenantRepository.nullSafeGet(backupObject.getTenantId()).getObTenantId());
    }

    private List<ObClusterEntity> clusters(ObBackupObject backupObject, String nameLike) {
        // A null object keeps all clusters; nameLike is matched as a substring.
        return clusterRepository.findAll().stream().filter(c -> (backupObject == null
                || c.getId().equals(backupObject.getClusterId())) && (nameLike == null || c.getName()
                        .contains(nameLike))).toList();
    }

    /** A page of the query's rows on the clusters, filtered by start (create) time and status. */
    private <T> Page<T> list(List<ObClusterEntity> clusters, Class<T> type, String query, OffsetDateTime start,
            OffsetDateTime end, List<?> statuses, Pageable pageable) {
        List<T> rows = new ArrayList<>();
        for (ObClusterEntity cluster : clusters) {
            try {
                // The cluster's id and name are bound as the first two parameters ahead of the
                // query's own.
                rows.addAll(sys(cluster.getId()).query("SELECT ? CLUSTER_ID, ? CLUSTER_NAME, " + query, type,
                        cluster.getId(), cluster.getName()));
            } catch (OcpException e) {
                // A failing cluster is logged and skipped, so the others are still listed.
                log.warn("backup views of cluster {} not read: {}", cluster.getName(), e.getMessage());
            }
        }
        return page(rows.stream().filter(row -> {
            BeanWrapperImpl wrapper = new BeanWrapperImpl(row);
            // Rows are filtered on createTime when their type has one and on startTime otherwise.
            // Types without a status property skip the status filter, and a null time fails any
            // given bound.
            return within((OffsetDateTime) wrapper.getPropertyValue(wrapper.isReadableProperty("createTime")
                    ? "createTime" : "startTime"), start, end) && (!wrapper.isReadableProperty("status")
                            || any(statuses, wrapper.getPropertyValue("status")));
        }).toList(), pageable);
    }

    private static boolean any(List<?> accepted, Object value) {
        // A null or empty list accepts every value.
        return CollectionUtils.isEmpty(accepted) || accepted.contains(value);
    }

    private static boolean within(OffsetDateTime time, OffsetDateTime start, OffsetDateTime end) {
        return (start == null || time != null && !time.isBefore(start))
                && (end == null || time != null && !time.isAfter(end));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Page<T> page(List<T> rows, Pageable pageable) {
        Comparator<T> comparator = (a, b) -> 0;
        for (Sort.Order order : pageable.getSort()) {
            // Orders apply in sequence, with nulls first when ascending; reversed() also moves
            // nulls last for a descending order.
            Comparator<T> by = Comparator.comparing(row -> (Comparable) new BeanWrapperImpl(row)
                    .getPropertyValue(order.getProperty()), Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(order.isAscending() ? by : by.reversed());
        }
        // The sort is stable, so unsorted requests and ties keep the query order.
        return PageUtils.page(rows.stream().sorted(comparator).toList(), pageable);
    }
}
