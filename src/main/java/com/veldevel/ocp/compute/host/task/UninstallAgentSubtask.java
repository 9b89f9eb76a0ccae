/*
 * Deletes the agent folder from a host over SSH; a failure aborts the task unless the context's
 * forceDelete is the string true.
 */
package com.veldevel.ocp.compute.host.task;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Removes the agent from the host over SSH; with forceDelete a host that cannot be reached is let go. */
@Component
public class UninstallAgentSubtask implements Subtask {

    @Autowired
    private HostService hostService;
    @Autowired
    private HostShell hostShell;

    @Override
    public void run(TaskContext context) {
        HostEntity host = hostService.nullSafeGetHostEntity(context.getLong("hostId"));
        try {
            // Removes the agent folder InstallAgentSubtask creates, relative to the login
            // directory; rm -rf also succeeds when the folder is already gone.
            hostShell.run(host, "rm -rf agent");
            context.log("agent removed from {}", host.getInnerIpAddress());
        } catch (RuntimeException e) {
            // Any other forceDelete value, null included, rethrows; HostShell's
            // IllegalStateException on a non-zero exit is among the errors caught here.
            if (!"true".equals(context.get("forceDelete"))) {
                throw e;
            }
            context.log("agent not removed from {} ({}), deleting anyway", host.getInnerIpAddress(), e.getMessage());
        }
    }
}
