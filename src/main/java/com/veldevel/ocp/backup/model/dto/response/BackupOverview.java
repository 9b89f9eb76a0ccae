package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

/** Key figures of backup and restore over all clusters. */
@Data
public class BackupOverview {

    private Integer clusterCount;
    private Integer backupClusterCount;
    private Integer tenantCount;
    private Integer backupTenantCount;
    private Integer samplingInspectStrategyCount;
}
