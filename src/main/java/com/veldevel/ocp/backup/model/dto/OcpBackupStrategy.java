/*
 * Lombok data holder of a saved backup strategy for a cluster and tenant: mode, schedule status,
 * storage config, creation time and cron texts for full and incremental backups.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.enums.BackupScheduleStatus;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class OcpBackupStrategy {

    private Long id;
    private Long clusterId;
    private Long tenantId;
    private BackupMode backupMode;
    private BackupScheduleStatus status;
    private ObBackupServiceStorageConfig obBackupStorageConfig;
    private OffsetDateTime createTime;
    private String fullBackupCron;
    private String incrementalBackupCron;
}
