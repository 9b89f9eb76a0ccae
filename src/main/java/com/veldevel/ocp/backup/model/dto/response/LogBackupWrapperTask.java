/*
 * Describes one log backup round of a tenant: its cluster, round id, status, start time,
 * checkpoint and the bytes it has written.
 */
package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.backup.core.enums.LogBackupTaskStatus;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class LogBackupWrapperTask {

    private Long clusterId;
    private String clusterName;
    private String tenantName;
    private Long roundId;
    private LogBackupTaskStatus status;
    private OffsetDateTime startTime;
    private OffsetDateTime checkpoint;
    private Long outputBytes;
}
