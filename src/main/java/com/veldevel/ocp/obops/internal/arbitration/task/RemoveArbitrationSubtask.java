package com.veldevel.ocp.obops.internal.arbitration.task;

import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes the arbitration service of each cluster of clusterIds (comma-separated); the service keeps running for
 * the clusters it still serves.
 */
@Component
public class RemoveArbitrationSubtask implements Subtask {

    @Autowired
    private ArbitrationManager arbitrationManager;

    @Override
    public void run(TaskContext context) {
        for (String clusterId : context.get("clusterIds").split(",")) {
            arbitrationManager.removeArbitration(Long.valueOf(clusterId));
            context.log("cluster {} has no arbitration service", clusterId);
        }
    }
}
