/*
 * Hands ClusterJobs one query per cluster that lists standby tenants whose status is not NORMAL or
 * that have no row in CDB_OB_LOG_RESTORE_SOURCE, with the message used for any names found.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.service.job.shard.ClusterJobs;

import java.util.List;

/** Fails naming the standby tenants not NORMAL or without a log restore source. */
public class CheckAllStandbyTenantJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        ClusterJobs.checkEachCluster("standby tenant check", clusters, "SELECT TENANT_NAME FROM DBA_OB_TENANTS t "
                + "WHERE TENANT_ROLE = 'STANDBY' AND (STATUS <> 'NORMAL' OR NOT EXISTS (SELECT 1 FROM "
                + "CDB_OB_LOG_RESTORE_SOURCE s WHERE s.TENANT_ID = t.TENANT_ID))",
                "are standby tenants not NORMAL or without a log restore source");
    }
}
