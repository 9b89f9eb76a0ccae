/*
 * Lombok data holder summarizing one cluster's backup: strategy status, schedule status, count of
 * backed-up tenants and time of the last data backup.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.BackupScheduleStatus;
import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class ClusterBackupInfo {

    private Long clusterId;
    private String clusterName;
    private ObBackupStrategyStatus obBackupStrategyStatus;
    private BackupScheduleStatus status;
    private Integer backupTenantCount;
    private OffsetDateTime lastDataBackupTime;
}
