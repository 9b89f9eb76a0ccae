package com.veldevel.ocp.backup.model;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;

import lombok.Data;

/** A tenant that a backup can be started for, with its strategy storage. */
@Data
public class ObBackupTenant {

    private Long clusterId;
    private String clusterName;
    private Long tenantId;
    private String tenantName;
    private BackupMode backupMode;
    private ObBackupServiceStorageConfig obBackupStorageConfig;
}
