package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.internal.cluster.StandbyClusterManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** First step of a switchover: the primary (primaryClusterId) becomes a standby, so that its standby may take over. */
@Component
@RequiredArgsConstructor
public class CommitSwitchoverToStandbySubtask implements Subtask {

    private final StandbyClusterManager standbyClusterManager;

    @Override
    public void run(TaskContext context) {
        // Only the role changes here; the switchover is recorded when the standby commits to
        // primary.
        standbyClusterManager.operator(context.getLong("primaryClusterId")).switchoverToStandby();
        context.log("cluster {} switched over to standby", context.getLong("primaryClusterId"));
    }
}
