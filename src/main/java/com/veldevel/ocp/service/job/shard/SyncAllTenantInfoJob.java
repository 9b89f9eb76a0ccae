/*
 * Calls ClusterSyncService.syncTenants for each workable cluster until the run's period, counted
 * from the start of run, is over.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;

import java.util.List;

/** Refreshes the metadb's tenant records of each cluster. */
public class SyncAllTenantInfoJob {

    public void run(List<ObClusterOverviewEntity> clusters, int intervalSeconds) {
        ClusterSyncService syncService = BeanUtils.getBean(ClusterSyncService.class);
        long deadline = System.currentTimeMillis() + intervalSeconds * 1000L;
        ClusterJobs.forEachCluster("tenant sync", clusters, cluster -> {
            // Clusters reached after the deadline are skipped with no log line or failure, and
            // wait for the next run.
            if (System.currentTimeMillis() < deadline) {
                syncService.syncTenants(cluster.getId());
            }
        });
    }
}
