/*
 * Flattens one data backup task together with its cluster and tenant: backup set, type, status,
 * start and end times and output bytes, plus a task count, a byte total and a collection time.
 */
package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.enums.DataBackupTaskStatus;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class DataBackupHistoryWrapperTask {

    private Long clusterId;
    private String clusterName;
    private Long obTenantId;
    private String tenantName;
    private Long backupSetId;
    private String backupType;
    private DataBackupTaskStatus status;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private Long outputBytes;
    private Integer taskCount;
    private Long totalOutputBytes;
    private OffsetDateTime collectTime;
}
