package com.veldevel.ocp.obops.internal.arbitration.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObArbitrationServiceEntity;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Starts the arbitration service on host hostId at port (unless it runs) and records it as arbitrationServiceId. */
@Component
@RequiredArgsConstructor
public class StartArbitrationServiceSubtask implements Subtask {

    private final ArbitrationManager arbitrationManager;

    @Override
    public void run(TaskContext context) {
        ObArbitrationServiceEntity service = arbitrationManager.startService(context.getLong("hostId"),
                context.getLong("port").intValue());
        context.put("arbitrationServiceId", service.getId());
        context.log("arbitration service {} runs", service.getAddress());
    }
}
