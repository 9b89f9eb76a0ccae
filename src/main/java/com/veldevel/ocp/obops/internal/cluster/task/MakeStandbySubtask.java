/*
 * Registers the cluster as a standby on its primary by SQL, then marks it STANDBY with
 * primaryClusterId in the metadb. The record changes only if the SQL call returns.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import org.springframework.stereotype.Component;

/** Makes the cluster the standby of the cluster of context value primaryClusterId, through SQL on that primary. */
@Component
public class MakeStandbySubtask extends ClusterSubtask {

    @Override
    public void run(TaskContext context) {
        ObClusterEntity cluster = cluster(context);
        Long primaryId = context.getLong("primaryClusterId");
        // The cluster name and getObClusterId fill the two ? placeholders in that order.
        operatorFactory.createObOperator(primaryId).execute("ALTER SYSTEM ADD CLUSTER ? CLUSTER_ID = ?",
                cluster.getName(), cluster.getObClusterId());
        cluster.setType("STANDBY");
        cluster.setPrimaryClusterId(primaryId);
        clusterRepository.save(cluster);
        context.log("cluster {} is now the standby of cluster {}", cluster.getName(), primaryId);
    }
}
