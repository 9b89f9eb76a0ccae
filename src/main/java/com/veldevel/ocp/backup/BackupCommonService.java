package com.veldevel.ocp.backup;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.QueryAlarmParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupAdvancedConfigsParam;
import com.veldevel.ocp.backup.model.dto.response.BackupAdvancedConfigResp;
import com.veldevel.ocp.backup.model.dto.response.BackupAlarmStatics;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;

import java.util.List;

/**
 * Backup storage configs, strategies and alarms shared by the global, cluster and tenant views.
 */
public interface BackupCommonService {

    /** The saved storage configs of the cluster (all when null) of the type (all when null), secrets plain. */
    List<ObBackupServiceStorageConfig> getAvailableStorageConfigList(Long clusterId,
            BackupStorageType backupStorageType);

    /** The saved storage config, secrets plain; COMMON_NOT_FOUND when missing. */
    ObBackupServiceStorageConfig getStorageConfig(Long storageId);

    void testStorageConfig(ObBackupObject backupObject, BackupPurposeType backupPurposeType,
            ObBackupStorageBaseInfo storage, List<Long> hostIdList);

    /** Saves a strategy with its own storage config row per backup object and applies it to the cluster. */
    BackupCommonResponse createBackupStrategy(ObBackupStrategyParam param);

    /** Replaces the strategy's mode, storage and schedule for each backup object and applies it to the cluster. */
    BackupCommonResponse updateBackupStrategy(ObBackupStrategyParam param);

    /** The strategy of the object itself (not its cluster's), secrets plain; null if none. */
    OcpBackupStrategy listBackupStrategy(ObBackupObject backupObject);

    /** Removes the object's strategy (its storage config too) and stops its tenants' log archiving. */
    BackupCommonResponse removeBackupStrategy(ObBackupObject backupObject);

    /** Lets the schedule runner back the object up when its strategy's cron is due. */
    BackupCommonResponse startBackupStrategySchedule(ObBackupObject backupObject);

    BackupCommonResponse stopBackupStrategySchedule(ObBackupObject backupObject);

    /** All strategies, secrets masked. */
    List<OcpBackupStrategy> listAllBackupStrategy();

    /** The strategy of the tenant, else of its cluster (null if none), secrets plain: for running backups. */
    OcpBackupStrategy getBackupStrategy(ObBackupObject backupObject);

    /** The failed backup operations not followed by a success of the same operation on the same resource. */
    BackupAlarmStatics listAlarms(QueryAlarmParam param);

    /** All failed backup operations: Active, or Inactive once the same operation later succeeded. */
    BackupAlarmStatics listAlarmHistory(QueryAlarmParam param);

    List<BackupAdvancedConfigResp> getObBackupAdvancedConfigs(QueryBackupAdvancedConfigsParam param);

    List<BackupAdvancedConfigResp> getOfflineRestoreAdvancedConfigs(BackupStorageType storageType);
}
