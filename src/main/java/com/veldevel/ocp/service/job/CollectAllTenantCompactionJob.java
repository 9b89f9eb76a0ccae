/*
 * Queries each cluster for every tenant's frozen SCN and two 0/1 flags: COMPACTING is 1 for any
 * status other than IDLE, and ERROR is 1 only when IS_ERROR is YES; ClusterJobs stores them under
 * the given name prefix.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.service.job.shard.ClusterJobs;

import java.util.List;

/** Saves each tenant's major compaction as samples ob_tenant_major_compaction_frozen_scn, _compacting, _error. */
public class CollectAllTenantCompactionJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        ClusterJobs.collectEachCluster("tenant compaction collection", clusters, "SELECT t.TENANT_NAME TENANT, "
                + "c.FROZEN_SCN, CASE c.STATUS WHEN 'IDLE' THEN 0 ELSE 1 END COMPACTING, CASE c.IS_ERROR WHEN 'YES' "
                + "THEN 1 ELSE 0 END ERROR FROM CDB_OB_MAJOR_COMPACTION c JOIN DBA_OB_TENANTS t ON t.TENANT_ID = "
                + "c.TENANT_ID", "ob_tenant_major_compaction_");
    }
}
