/*
 * Moves storage secrets between the masked form shown to clients and the plain form backup code
 * uses. Outgoing configs, strategies and tenants have any non-null secret overwritten with MASK in
 * place. Incoming secrets are decrypted in place. A MASK sent back with a storage id is instead
 * replaced by the secret saved for that config, so a client can resubmit a masked config
 * unchanged. Data and log storages are resolved in their own roles.
 */
package com.veldevel.ocp.backup.internal.utils;

import com.veldevel.ocp.backup.BackupCommonService;
import com.veldevel.ocp.backup.enums.ObDataType;
import com.veldevel.ocp.backup.model.ObBackupTenant;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/** Storage secrets: requests' decrypted (the mask keeps the saved one), answers' masked. */
@Component
public class BackupParamSecurityUtils {

    /**
     * Written over secrets in answers and compared against incoming secrets, so both directions
     * must use this same text.
     */
    public static final String MASK = "******";

    /**
     * Lazy injects a proxy, so the service bean is resolved only when a masked secret first needs
     * its saved value.
     */
    @Lazy
    @Autowired
    private BackupCommonService backupCommonService;

    public void decryptAccessKeyIfNeed(ObBackupServiceStorageConfig storageConfig) {
        // Both slots resolve against the same saved config id, each in its own role.
        decryptAccessKeyIfNeed(storageConfig.getStorageId(), ObDataType.DATA,
                storageConfig.getObBackupStorageBaseInfo());
        decryptAccessKeyIfNeed(storageConfig.getStorageId(), ObDataType.LOG,
                storageConfig.getLogBackupStorageBaseInfo());
    }

    public void decryptAccessKeyIfNeed(ObBackupStrategyParam param) {
        if (param.getObBackupStorageConfig() != null) {
            decryptAccessKeyIfNeed(param.getObBackupStorageConfig());
        }
    }

    public void decryptAccessKeyIfNeed(Long storageId, ObBackupStorageBaseInfo storage) {
        decryptAccessKeyIfNeed(storageId, ObDataType.DATA, storage);
    }

    /** Makes the secret plain; the mask takes the saved one of the role in config storageId. */
    public void decryptAccessKeyIfNeed(Long storageId, ObDataType storageRole, ObBackupStorageBaseInfo storage) {
        if (storage == null || storage.getAccessKeySecret() == null) {
            return;
        }
        // A mask with no storage id has no saved secret to take, so it falls to the decrypt branch
        // like any other value.
        if (MASK.equals(storage.getAccessKeySecret()) && storageId != null) {
            ObBackupServiceStorageConfig saved = backupCommonService.getStorageConfig(storageId);
            // For example, role LOG with no saved log storage takes the saved data storage's
            // secret.
            ObBackupStorageBaseInfo source = storageRole == ObDataType.LOG
                    && saved.getLogBackupStorageBaseInfo() != null ? saved.getLogBackupStorageBaseInfo()
                            : saved.getObBackupStorageBaseInfo();
            storage.setAccessKeySecret(source.getAccessKeySecret());
        } else {
            storage.setAccessKeySecret(SensitiveDataUtils.decryptIfNeeded(storage.getAccessKeySecret()));
        }
    }

    public List<ObBackupServiceStorageConfig> accessKeyDesensitize(List<ObBackupServiceStorageConfig> storageConfigs) {
        storageConfigs.forEach(this::accessKeyDesensitize);
        // Masks each element in place and returns the same list.
        return storageConfigs;
    }

    public void accessKeyDesensitize(ObBackupServiceStorageConfig storageConfig) {
        if (storageConfig != null) {
            accessKeyDesensitize(storageConfig.getObBackupStorageBaseInfo());
            accessKeyDesensitize(storageConfig.getLogBackupStorageBaseInfo());
        }
    }

    public void accessKeyDesensitize(ObBackupStorageBaseInfo storage) {
        if (storage != null && storage.getAccessKeySecret() != null) {
            // Null secrets stay null, so an answer still shows whether a secret was set.
            storage.setAccessKeySecret(MASK);
        }
    }

    public void accessKeyDesensitize(ObBackupTenant backupTenant) {
        // The tenant must not be null, but its storage config may be.
        accessKeyDesensitize(backupTenant.getObBackupStorageConfig());
    }

    public OcpBackupStrategy accessKeyDesensitize(OcpBackupStrategy strategy) {
        if (strategy != null) {
            accessKeyDesensitize(strategy.getObBackupStorageConfig());
        }
        return strategy;
    }
}
