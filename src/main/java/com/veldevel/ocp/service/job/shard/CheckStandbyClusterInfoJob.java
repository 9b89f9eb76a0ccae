package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.internal.cluster.StandbyClusterManager;

import java.util.List;

/** Brings each cluster's recorded role to the one it reports, so outside switchovers show. */
public class CheckStandbyClusterInfoJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        StandbyClusterManager standbyClusterManager = BeanUtils.getBean(StandbyClusterManager.class);
        // Every cluster passes the filter, primaries and standbys alike.
        standbyClusterManager.checkAll(clusters, cluster -> true, standbyClusterManager::syncRole);
    }
}
