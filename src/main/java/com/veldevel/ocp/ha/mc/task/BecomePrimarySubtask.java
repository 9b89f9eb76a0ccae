package com.veldevel.ocp.ha.mc.task;

import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.internal.cluster.StandbyClusterManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The local side of a switchover or disconnect whose primary is on a peer: the standby (clusterId) switches over to
 * primary (when switchover is true) and is recorded as a primary.
 */
@Component
@RequiredArgsConstructor
public class BecomePrimarySubtask implements Subtask {

    private final StandbyClusterManager standbyClusterManager;

    @Override
    public void run(TaskContext context) {
        Long clusterId = context.getLong("clusterId");
        if (Boolean.parseBoolean(context.get("switchover"))) {
            standbyClusterManager.operator(clusterId).switchoverToPrimary();
        }
        standbyClusterManager.recordRole(clusterId, null);
        context.log("cluster {} is a primary", clusterId);
    }
}
