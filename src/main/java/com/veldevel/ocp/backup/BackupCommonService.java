/*
 * Contract for backup storage configurations, backup strategies and their schedules, backup alarms
 * and advanced configuration listings, keyed by cluster and tenant through ObBackupObject.
 * Strategy writes and schedule changes return a BackupCommonResponse. In this document,
 * GlobalBackupServiceImpl filters listAllBackupStrategy by cluster id to decide whether a cluster
 * is configured. It also calls getBackupStrategy once per tenant, so a tenant counts as backed up
 * whenever its cluster has a strategy.
 */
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

public interface BackupCommonService {

    /**
     * Narrows the candidate storage configurations by cluster and storage type.
     */
    List<ObBackupServiceStorageConfig> getAvailableStorageConfigList(Long clusterId,
            BackupStorageType backupStorageType);

    ObBackupServiceStorageConfig getStorageConfig(Long storageId);

    /**
     * Takes the purpose, the storage to test and the ids of the hosts involved, and returns no
     * result value.
     */
    void testStorageConfig(ObBackupObject backupObject, BackupPurposeType backupPurposeType,
            ObBackupStorageBaseInfo storage, List<Long> hostIdList);

    BackupCommonResponse createBackupStrategy(ObBackupStrategyParam param);

    BackupCommonResponse updateBackupStrategy(ObBackupStrategyParam param);

    /** The object's own strategy; null if none. */
    OcpBackupStrategy listBackupStrategy(ObBackupObject backupObject);

    BackupCommonResponse removeBackupStrategy(ObBackupObject backupObject);

    BackupCommonResponse startBackupStrategySchedule(ObBackupObject backupObject);

    BackupCommonResponse stopBackupStrategySchedule(ObBackupObject backupObject);

    /**
     * GlobalBackupServiceImpl calls this once for each cluster it inspects and filters the result
     * by cluster id itself.
     */
    List<OcpBackupStrategy> listAllBackupStrategy();

    /** The strategy of the tenant, else of its cluster; null if none. */
    OcpBackupStrategy getBackupStrategy(ObBackupObject backupObject);

    BackupAlarmStatics listAlarms(QueryAlarmParam param);

    BackupAlarmStatics listAlarmHistory(QueryAlarmParam param);

    List<BackupAdvancedConfigResp> getObBackupAdvancedConfigs(QueryBackupAdvancedConfigsParam param);

    List<BackupAdvancedConfigResp> getOfflineRestoreAdvancedConfigs(BackupStorageType storageType);
}
