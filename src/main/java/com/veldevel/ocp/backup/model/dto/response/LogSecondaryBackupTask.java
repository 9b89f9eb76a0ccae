/*
 * Describes one secondary log backup task: its id, cluster, tenant, status, and start and end
 * times; unlike the data variant, it carries no backup set.
 */
package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.enums.LogSecondaryBackupStatus;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class LogSecondaryBackupTask {

    private Long id;
    private Long clusterId;
    private String clusterName;
    private Long tenantId;
    private LogSecondaryBackupStatus status;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}
