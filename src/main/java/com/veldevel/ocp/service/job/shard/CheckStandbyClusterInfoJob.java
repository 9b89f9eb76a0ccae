package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.internal.cluster.StandbyClusterManager;

import java.util.List;

/**
 * Brings each available cluster's recorded role (type, primaryClusterId) to the role it reports (V$OB_CLUSTER),
 * so that a switchover or failover made outside the platform shows. Fails naming the clusters that cannot be read
 * and the standbys of primaries the platform does not manage. Made with new by ClusterSchedules, so it takes its
 * beans from BeanUtils.
 */
public class CheckStandbyClusterInfoJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        StandbyClusterManager standbyClusterManager = BeanUtils.getBean(StandbyClusterManager.class);
        standbyClusterManager.checkAll(clusters, cluster -> true, standbyClusterManager::syncRole);
    }
}
