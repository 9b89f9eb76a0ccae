/*
 * Polls the host's agent/status endpoint about once a second until the agent reports the version
 * InstallAgentSubtask put in the context. It then saves the agent's version and status on the host
 * and records the install through HostAgentService. It fails if no such answer comes before the
 * deadline.
 */
package com.veldevel.ocp.compute.host.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Waits until the host's agent answers with the installed version, then records the install. */
@Component
public class WaitAgentSubtask implements Subtask {

    @Autowired
    private HostService hostService;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostAgentClient agentClient;
    @Autowired
    private HostAgentService hostAgentService;
    @Value("${ocp.agent.install.wait-seconds:30}")
    private int waitSeconds;

    @Override
    public void run(TaskContext context) throws InterruptedException {
        HostEntity host = hostService.nullSafeGetHostEntity(context.getLong("hostId"));
        // Set by InstallAgentSubtask, so that subtask must run earlier in the same task.
        String version = context.get("agentVersion");
        // The int is widened to long before the multiplication; the default 30 gives a 30000 ms
        // window, and zero or less skips the loop and fails at once.
        long deadline = System.currentTimeMillis() + waitSeconds * 1000L;
        RuntimeException last = null;
        while (System.currentTimeMillis() < deadline) {
            try {
                JsonNode status = agentClient.get(host.getInnerIpAddress(), "agent/status");
                // path().asText() yields an empty string for a missing field, so a reply without a
                // version counts as a mismatch.
                if (version.equals(status.path("version").asText())) {
                    host.setAgentVersion(version);
                    host.setAgentStatus(status.path("status").asText());
                    hostRepository.save(host);
                    hostAgentService.recordInstall(host.getId(), version, OffsetDateTime.now());
                    context.log("agent {} answers on {}", version, host.getInnerIpAddress());
                    return;
                }
                context.log("agent answers with version {}, waiting for {}", status.path("version"), version);
            } catch (RuntimeException e) {
                last = e;
            }
            Thread.sleep(1000);
        }
        throw new IllegalStateException("agent of " + host.getInnerIpAddress() + " did not answer with version "
                + version + " in " + waitSeconds + " s" + (last == null ? "" : ": " + last.getMessage()));
    }
}
