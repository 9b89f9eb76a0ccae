/*
 * Hands each cluster that ClusterJobs lets it work on to
 * CompactionCollectServiceImpl.collectForObCluster, one at a time; a cluster that throws is
 * reported in the job failure after the rest have run.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.internal.cluster.CompactionCollectServiceImpl;

import java.util.List;

/** Collects each cluster's major compaction round into the metadb. */
public class CollectAllClustersCompactionJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        CompactionCollectServiceImpl collectService = BeanUtils.getBean(CompactionCollectServiceImpl.class);
        ClusterJobs.forEachCluster("compaction collection", clusters,
                cluster -> collectService.collectForObCluster(cluster.getId()));
    }
}
