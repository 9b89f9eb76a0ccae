/*
 * Refreshes the metadb's record of a cluster through ClusterSyncService, then sets its status to
 * RUNNING and logs it. The cluster and saveStatus come from ClusterSubtask.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Reads the cluster's zones, servers and tenants into the metadb, then marks the cluster RUNNING. */
@Component
public class SyncClusterSubtask extends ClusterSubtask {

    @Autowired
    private ClusterSyncService clusterSyncService;

    @Override
    public void run(TaskContext context) {
        // The cluster id comes from the task context, and the true flag is passed on unchanged.
        clusterSyncService.syncCluster(context.getLong("clusterId"), true);
        // If syncCluster throws, this line is never reached, so the status changes only after a
        // completed sync.
        saveStatus(cluster(context), ObClusterStatus.RUNNING);
        context.log("synced, cluster RUNNING");
    }
}
