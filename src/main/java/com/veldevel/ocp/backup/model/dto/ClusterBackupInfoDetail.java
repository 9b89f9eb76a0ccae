/*
 * Lombok data holder for a cluster's backup detail, with a tenant id: storage config, data and log
 * output byte counts, strategy and its status, data backup count, last data backup time and log
 * backup tasks.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ClusterBackupInfoDetail {

    private Long clusterId;
    private String clusterName;
    private Long tenantId;
    private ObBackupServiceStorageConfig obBackupStorageConfig;
    private Long dataOutputBytes;
    private Long logOutputBytes;
    private ObBackupStrategyStatus obBackupStrategyStatus;
    private OcpBackupStrategy backupStrategy;
    private Integer dataBackupCount;
    private OffsetDateTime lastDataBackupTime;
    private List<LogBackupWrapperTask> logBackupTasks;
}
