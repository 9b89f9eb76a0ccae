package com.veldevel.ocp.backup.model;

import java.time.OffsetDateTime;

import lombok.Data;

/** A restore task in the history; the cluster is the restore one. */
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
