/*
 * Holds a tenant's backup sets and the start and end of the span its log backups cover.
 */
package com.veldevel.ocp.backup.model.dto.response;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ObTenantBackupInfo {

    private String tenantName;
    private List<BackupDataSet> dataSets;
    private OffsetDateTime logStartTime;
    private OffsetDateTime logEndTime;
}
