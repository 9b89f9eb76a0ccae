package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import org.springframework.stereotype.Component;

/** Stops the observer of each server of the cluster (after a major freeze if asked) and marks it STOPPED. */
@Component
public class StopObServerSubtask extends ClusterSubtask {

    @Override
    public void run(TaskContext context) {
        ObClusterEntity cluster = cluster(context);
        freezeIfAsked(context, cluster);
        // Servers are stopped one after another. If one throws, the cluster status is not changed
        // to STOPPED.
        servers(context).forEach(server -> stopServer(context, server));
        saveStatus(cluster, ObClusterStatus.STOPPED);
    }
}
