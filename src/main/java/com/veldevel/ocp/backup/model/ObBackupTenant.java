/*
 * Lombok data holder pairing a tenant and its cluster, by id and name, with a backup mode and
 * storage config.
 */
package com.veldevel.ocp.backup.model;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;

import lombok.Data;

@Data
public class ObBackupTenant {

    private Long clusterId;
    private String clusterName;
    private Long tenantId;
    private String tenantName;
    private BackupMode backupMode;
    private ObBackupServiceStorageConfig obBackupStorageConfig;
}
