/*
 * Unlike the jobs given a cluster list, loads every cluster overview from the repository itself
 * and runs one query per cluster listing tenants with IS_SUSPENDED = 'YES' in
 * CDB_OB_MAJOR_COMPACTION.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.job.shard.ClusterJobs;

/** Fails naming the tenants, of all clusters, whose major compaction is suspended. */
public class CheckSuspendTenantCompactionJob {

    public void run() {
        ClusterJobs.checkEachCluster("suspended compaction check", BeanUtils.getBean(
                ObClusterOverviewRepository.class).findAll(), "SELECT t.TENANT_NAME FROM CDB_OB_MAJOR_COMPACTION c "
                + "JOIN DBA_OB_TENANTS t ON t.TENANT_ID = c.TENANT_ID WHERE c.IS_SUSPENDED = 'YES'",
                "have their major compaction suspended");
    }
}
