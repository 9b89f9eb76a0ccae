/*
 * Promotes the standby (clusterId) through its operator's failoverToPrimary, then clears its
 * primary link in the metadb with recordRole(clusterId, null). The record changes only if the
 * failover call returns, and unlike a switchover no old primary id is used.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.internal.cluster.StandbyClusterManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** A failover: the standby (clusterId) becomes a primary of its own, and is recorded so. */
@Component
@RequiredArgsConstructor
public class FailoverToPrimarySubtask implements Subtask {

    private final StandbyClusterManager standbyClusterManager;

    @Override
    public void run(TaskContext context) {
        Long clusterId = context.getLong("clusterId");
        standbyClusterManager.operator(clusterId).failoverToPrimary();
        standbyClusterManager.recordRole(clusterId, null);
        context.log("cluster {} failed over to primary", clusterId);
    }
}
