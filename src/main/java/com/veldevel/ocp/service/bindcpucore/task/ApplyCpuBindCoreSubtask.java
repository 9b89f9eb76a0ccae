/*
 * Task step that passes the context's clusterId, with the context itself, to applyBindings. There
 * the context's resourceType picks proxy or OB server bindings, and the context receives the log
 * lines. It uses the implementation class because applyBindings is not on the interface.
 */
package com.veldevel.ocp.service.bindcpucore.task;

import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.service.bindcpucore.service.CpuCoreBindServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Applies the CPU bindings of cluster clusterId to its servers through their agents. */
@Component
public class ApplyCpuBindCoreSubtask implements Subtask {

    @Autowired
    private CpuCoreBindServiceImpl cpuCoreBindService;

    @Override
    public void run(TaskContext context) {
        cpuCoreBindService.applyBindings(context.getLong("clusterId"), context);
    }
}
