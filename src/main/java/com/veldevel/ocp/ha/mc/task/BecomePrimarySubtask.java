package com.veldevel.ocp.ha.mc.task;

import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.internal.cluster.StandbyClusterManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** After its primary on a peer switched over (switchover: it follows) or disconnected it, the standby is primary. */
@Component
@RequiredArgsConstructor
public class BecomePrimarySubtask implements Subtask {

    private final StandbyClusterManager standbyClusterManager;

    @Override
    public void run(TaskContext context) {
        // Only a switchover makes the standby switch itself. Otherwise only the role is recorded.
        if (Boolean.parseBoolean(context.get("switchover"))) {
            standbyClusterManager.operator(context.getLong("clusterId")).switchoverToPrimary();
        }
        // Reached only after any switchover returned normally.
        standbyClusterManager.recordRole(context.getLong("clusterId"), null);
    }
}
