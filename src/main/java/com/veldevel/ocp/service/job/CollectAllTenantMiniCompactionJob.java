/*
 * Counts, per tenant, the MINI_MERGE rows of GV$OB_TABLET_COMPACTION_HISTORY on each cluster. The
 * LEFT JOIN keeps tenants with no such rows, so they report a TOTAL of 0 instead of vanishing.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.service.job.shard.ClusterJobs;

import java.util.List;

/** Saves each tenant's mini compactions as the sample ob_tenant_mini_compaction_total. */
public class CollectAllTenantMiniCompactionJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        ClusterJobs.collectEachCluster("tenant mini compaction collection", clusters, "SELECT t.TENANT_NAME TENANT, "
                + "COUNT(h.TENANT_ID) TOTAL FROM DBA_OB_TENANTS t LEFT JOIN GV$OB_TABLET_COMPACTION_HISTORY h ON "
                + "h.TENANT_ID = t.TENANT_ID AND h.TYPE = 'MINI_MERGE' GROUP BY t.TENANT_NAME",
                "ob_tenant_mini_compaction_");
    }
}
