/*
 * Lists a tenant's backup sets in a named cluster along with the start and end of the span its log
 * backups cover.
 */
package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class ObClusterBackupInfo {

    private String clusterName;
    private String tenantName;
    private List<BackupDataSet> dataSets;
    private OffsetDateTime logStartTime;
    private OffsetDateTime logEndTime;
}
