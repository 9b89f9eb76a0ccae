/*
 * Looks up the standby's name in the metadb and has the primary (clusterId) drop that name through
 * removeCluster. It then clears the standby's primary link with recordRole(standbyId, null).
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.internal.cluster.StandbyClusterManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Disconnects a standby (standbyClusterId) from its primary (clusterId), on the primary. */
@Component
@RequiredArgsConstructor
public class RemoveStandbyClusterSubtask implements Subtask {

    private final StandbyClusterManager standbyClusterManager;
    private final ClusterDaoManager clusterDaoManager;

    @Override
    public void run(TaskContext context) {
        Long standbyId = context.getLong("standbyClusterId");
        // removeCluster takes the cluster name, not the id, so the name is read first. The metadb
        // role is cleared only after the removal returns.
        String standby = clusterDaoManager.nullSafeGetCluster(standbyId).getName();
        standbyClusterManager.operator(context.getLong("clusterId")).removeCluster(standby);
        standbyClusterManager.recordRole(standbyId, null);
        context.log("standby {} disconnected", standby);
    }
}
