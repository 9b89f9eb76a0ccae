/*
 * Runs the switchover on the standby's operator, then records it in the metadb through
 * recordSwitchover with the old primary's id (primaryClusterId).
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.internal.cluster.StandbyClusterManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Second step of a switchover: the standby (clusterId) becomes the primary; the records follow. */
@Component
@RequiredArgsConstructor
public class CommitSwitchoverToPrimarySubtask implements Subtask {

    private final StandbyClusterManager standbyClusterManager;

    @Override
    public void run(TaskContext context) {
        Long clusterId = context.getLong("clusterId");
        standbyClusterManager.operator(clusterId).switchoverToPrimary();
        // Recorded only after switchoverToPrimary returns, so a throwing switchover leaves the
        // metadb roles unchanged.
        standbyClusterManager.recordSwitchover(clusterId, context.getLong("primaryClusterId"));
        context.log("cluster {} switched over to primary", clusterId);
    }
}
