package com.veldevel.ocp.backup.internal.utils;

import com.veldevel.ocp.backup.enums.ObDataType;
import com.veldevel.ocp.backup.model.ObBackupTenant;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Fills masked storage secrets from the saved storage configs and masks them in answers.
 */
@Slf4j
@Component
public class BackupParamSecurityUtils {

    public void decryptAccessKeyIfNeed(ObBackupServiceStorageConfig storageConfig) {
        throw new UnsupportedOperationException("not yet");
    }

    public void decryptAccessKeyIfNeed(ObBackupStrategyParam param) {
        throw new UnsupportedOperationException("not yet");
    }

    public void decryptAccessKeyIfNeed(Long storageId, ObBackupStorageBaseInfo storage) {
        throw new UnsupportedOperationException("not yet");
    }

    public void decryptAccessKeyIfNeed(Long storageId, ObDataType storageRole, ObBackupStorageBaseInfo storage) {
        throw new UnsupportedOperationException("not yet");
    }

    public List<ObBackupServiceStorageConfig> accessKeyDesensitize(List<ObBackupServiceStorageConfig> storageConfigs) {
        throw new UnsupportedOperationException("not yet");
    }

    public void accessKeyDesensitize(ObBackupStorageBaseInfo storage) {
        throw new UnsupportedOperationException("not yet");
    }

    public void accessKeyDesensitize(ObBackupTenant backupTenant) {
        throw new UnsupportedOperationException("not yet");
    }
}
