/*
 * Lombok data holder for one restore job's history: target cluster, tenant names on both sides,
 * restore point, status text and times.
 */
package com.veldevel.ocp.backup.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class RestoreHistoryTask {

    private Long clusterId;
    private String clusterName;
    private Long jobId;
    private String restoreTenantName;
    private String backupClusterName;
    private String backupTenantName;
    private OffsetDateTime restoreTime;
    private String status;
    private OffsetDateTime createTime;
    private OffsetDateTime finishTime;
}
