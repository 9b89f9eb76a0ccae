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

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps backup strategies and their storage configs in the metadb.
 */
@Slf4j
@Service
public class BackupCommonServiceImpl implements BackupCommonService {

    @Override
    public List<ObBackupServiceStorageConfig> getAvailableStorageConfigList(Long clusterId,
            BackupStorageType backupStorageType) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void testStorageConfig(ObBackupObject backupObject, BackupPurposeType backupPurposeType,
            ObBackupStorageBaseInfo storage, List<Long> hostIdList) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public BackupCommonResponse createBackupStrategy(ObBackupStrategyParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<OcpBackupStrategy> listAllBackupStrategy() {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public OcpBackupStrategy getBackupStrategy(ObBackupObject backupObject) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public BackupAlarmStatics listAlarms(QueryAlarmParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public BackupAlarmStatics listAlarmHistory(QueryAlarmParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<BackupAdvancedConfigResp> getObBackupAdvancedConfigs(QueryBackupAdvancedConfigsParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<BackupAdvancedConfigResp> getOfflineRestoreAdvancedConfigs(BackupStorageType storageType) {
        throw new UnsupportedOperationException("not yet");
    }
}
