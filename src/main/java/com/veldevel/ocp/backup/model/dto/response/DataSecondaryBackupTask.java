/*
 * Describes one secondary backup task of a backup set: its id, cluster, tenant, status, and start
 * and end times.
 */
package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.enums.DataSecondaryBackupStatus;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class DataSecondaryBackupTask {

    private Long id;
    private Long clusterId;
    private String clusterName;
    private Long tenantId;
    private Long backupSetId;
    private DataSecondaryBackupStatus status;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}
