/*
 * Prepares the agent on a host over SSH and passes the installed version to later subtasks through
 * the task context.
 */
package com.veldevel.ocp.compute.host.task;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Installs the agent over SSH: its folder in the SSH user's home, its version file and its log folder. */
@Component
public class InstallAgentSubtask implements Subtask {

    @Autowired
    private HostService hostService;
    @Autowired
    private HostShell hostShell;
    /**
     * Taken from ocp.agent.version, or 4.3.0 when the setting is absent.
     */
    @Value("${ocp.agent.version:4.3.0}")
    private String agentVersion;

    @Override
    public void run(TaskContext context) {
        HostEntity host = hostService.nullSafeGetHostEntity(context.getLong("hostId"));
        // The paths are relative to the SSH login directory; mkdir -p tolerates folders that
        // already exist, && skips the write if mkdir fails, and quoting keeps the version one
        // literal word.
        hostShell.run(host, "mkdir -p agent log && printf '%s\\n' " + HostShell.quote(agentVersion)
                + " > agent/VERSION");
        // WaitAgentSubtask reads this key and waits for exactly this version.
        context.put("agentVersion", agentVersion);
        context.log("agent {} installed on {}", agentVersion, host.getInnerIpAddress());
    }
}
