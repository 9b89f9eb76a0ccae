/*
 * A task step that applies one arbitration service to a list of clusters, taking clusterIds and
 * arbitrationServiceId from the task context. In the add and replace tasks of the cluster
 * operation service, StartArbitrationServiceSubtask runs first and puts the service id there.
 */
package com.veldevel.ocp.obops.internal.arbitration.task;

import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Makes arbitrationServiceId the arbitration service of each cluster of clusterIds (comma-separated). */
@Component
public class SetArbitrationSubtask implements Subtask {

    @Autowired
    private ArbitrationManager arbitrationManager;

    @Override
    public void run(TaskContext context) {
        // Example: "3,7" handles cluster 3, then cluster 7. A failure on 3 throws before 7 is
        // tried, and on a rerun setArbitration makes no SQL change for a cluster that is already
        // set.
        for (String clusterId : context.get("clusterIds").split(",")) {
            arbitrationManager.setArbitration(Long.valueOf(clusterId), context.getLong("arbitrationServiceId"));
            context.log("cluster {} uses arbitration service {}", clusterId, context.get("arbitrationServiceId"));
        }
    }
}
