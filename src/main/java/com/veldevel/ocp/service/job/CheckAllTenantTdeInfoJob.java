/*
 * Runs a query on each cluster that groups the tde_method rows of GV$OB_PARAMETERS by tenant name
 * and keeps tenants with more than one distinct value across servers.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.service.job.shard.ClusterJobs;

import java.util.List;

/** Fails naming the tenants whose encryption differs between their servers. */
public class CheckAllTenantTdeInfoJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        ClusterJobs.checkEachCluster("tenant TDE check", clusters, "SELECT t.TENANT_NAME FROM GV$OB_PARAMETERS p "
                + "JOIN DBA_OB_TENANTS t ON t.TENANT_ID = p.TENANT_ID WHERE p.NAME = 'tde_method' GROUP BY "
                + "t.TENANT_NAME HAVING COUNT(DISTINCT p.VALUE) > 1", "have tde_method set differently on servers");
    }
}
