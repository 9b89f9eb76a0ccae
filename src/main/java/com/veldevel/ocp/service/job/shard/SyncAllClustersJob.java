/*
 * Calls ClusterSyncService.syncCluster for each workable cluster in turn, but only until the run's
 * period has passed.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/** Refreshes the metadb records of each cluster from the cluster. */
@Slf4j
public class SyncAllClustersJob {

    public void run(List<ObClusterOverviewEntity> clusters, int intervalSeconds) {
        ClusterSyncService syncService = BeanUtils.getBean(ClusterSyncService.class);
        // The multiplication is done in long, so a period of 60 gives a deadline 60000 ms ahead
        // and large periods do not overflow int.
        long deadline = System.currentTimeMillis() + intervalSeconds * 1000L;
        ClusterJobs.forEachCluster("cluster sync", clusters, cluster -> {
            if (System.currentTimeMillis() > deadline) {
                log.info("cluster sync: period over, {} waits for the next run", cluster.getName());
                // Clusters reached late are logged and skipped, not failed.
                return;
            }
            syncService.syncCluster(cluster.getId(), false);
        });
    }
}
