package com.veldevel.ocp.backup.internal.storage;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.response.BackupAdvancedConfigResp;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Storage-type specifics of backup storages: log storage rules, tests, advanced settings, OB destinations.
 */
@Slf4j
@Service
public class BackupStorageConfigService {

    public void normalizeLegacyLogStorage(ObBackupServiceStorageConfig storageConfig) {
        throw new UnsupportedOperationException("not yet");
    }

    public void resolveEffectiveLogStorage(ObBackupServiceStorageConfig storageConfig) {
        throw new UnsupportedOperationException("not yet");
    }

    public void testStorageConfig(ObBackupObject backupObject, BackupPurposeType backupPurposeType,
            ObBackupStorageBaseInfo storage, List<Long> hostIdList) {
        throw new UnsupportedOperationException("not yet");
    }

    public List<BackupAdvancedConfigResp> getAdvancedConfigs(BackupStorageType storageType, Long clusterId) {
        throw new UnsupportedOperationException("not yet");
    }

    public String buildDestinationUri(ObBackupStorageBaseInfo storage) {
        throw new UnsupportedOperationException("not yet");
    }
}
