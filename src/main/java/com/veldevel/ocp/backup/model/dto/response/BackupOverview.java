/*
 * Counts clusters and tenants, both in total and with backup, plus the number of
 * sampling-inspection strategies, for a summary view.
 */
package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

@Data
public class BackupOverview {

    private Integer clusterCount;
    private Integer backupClusterCount;
    private Integer tenantCount;
    private Integer backupTenantCount;
    private Integer samplingInspectStrategyCount;
}
