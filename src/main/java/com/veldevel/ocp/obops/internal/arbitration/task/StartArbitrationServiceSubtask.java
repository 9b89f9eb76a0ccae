/*
 * A task step that starts the service on the host given in the context and publishes the saved
 * service's id as arbitrationServiceId for the next step. The step can be repeated, since
 * startService reuses the host's existing record.
 */
package com.veldevel.ocp.obops.internal.arbitration.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObArbitrationServiceEntity;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Starts the arbitration service on host hostId at port (unless it runs) and records it as arbitrationServiceId. */
@Component
public class StartArbitrationServiceSubtask implements Subtask {

    @Autowired
    private ArbitrationManager arbitrationManager;

    @Override
    public void run(TaskContext context) {
        // The port is read from the context as a long and narrowed to int for startService.
        ObArbitrationServiceEntity service = arbitrationManager.startService(context.getLong("hostId"),
                context.getLong("port").intValue());
        // SetArbitrationSubtask reads this key in the next step.
        context.put("arbitrationServiceId", service.getId());
        context.log("arbitration service {} runs", service.getAddress());
    }
}
