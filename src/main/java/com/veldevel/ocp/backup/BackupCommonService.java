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

    List<ObBackupServiceStorageConfig> getAvailableStorageConfigList(Long clusterId,
            BackupStorageType backupStorageType);

    void testStorageConfig(ObBackupObject backupObject, BackupPurposeType backupPurposeType,
            ObBackupStorageBaseInfo storage, List<Long> hostIdList);

    BackupCommonResponse createBackupStrategy(ObBackupStrategyParam param);

    List<OcpBackupStrategy> listAllBackupStrategy();

    OcpBackupStrategy getBackupStrategy(ObBackupObject backupObject);

    BackupAlarmStatics listAlarms(QueryAlarmParam param);

    BackupAlarmStatics listAlarmHistory(QueryAlarmParam param);

    List<BackupAdvancedConfigResp> getObBackupAdvancedConfigs(QueryBackupAdvancedConfigsParam param);

    List<BackupAdvancedConfigResp> getOfflineRestoreAdvancedConfigs(BackupStorageType storageType);
}
