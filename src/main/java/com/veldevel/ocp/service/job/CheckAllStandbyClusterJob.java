/*
 * Runs the standby check over the given clusters, skipping those whose type is standby, by handing
 * StandbyClusterManager a filter and its own checkStandbys as the per-cluster action.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.internal.cluster.StandbyClusterManager;

import java.util.List;

/** Checks the standbys of each available primary as it reports them (V$OB_STANDBY_STATUS). */
public class CheckAllStandbyClusterJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        StandbyClusterManager standbyClusterManager = BeanUtils.getBean(StandbyClusterManager.class);
        // A cluster with a null type passes the filter, since equals is called on the constant.
        standbyClusterManager.checkAll(clusters, cluster -> !StandbyClusterManager.STANDBY.equals(cluster.getType()),
                standbyClusterManager::checkStandbys);
    }
}
