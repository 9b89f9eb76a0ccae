/*
 * Probes a recorded host in two independent ways, an SSH command through HostShell and a status
 * request to its agent, and reports each outcome with its message in one HostConnectResult.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.compute.host.model.HostConnectResult;
import com.veldevel.ocp.compute.host.task.HostShell;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Finds out why a host cannot be managed: whether it answers over SSH and through its agent. */
@Service
@RequiredArgsConstructor
public class HostDiagnoseService {

    private final HostService hostService;
    private final HostShell hostShell;
    private final HostAgentClient agentClient;

    public HostConnectResult tryConnect(long id) {
        // An unknown id throws NotFoundException before either probe.
        HostEntity host = hostService.nullSafeGetHostEntity(id);
        HostConnectResult result = new HostConnectResult();
        result.setHostId(id);
        try {
            result.setSshMessage(hostShell.run(host, "echo connected as $(id -un)").getOutput().trim());
            result.setSshConnected(true);
        } catch (RuntimeException e) {
            result.setSshMessage(e.getMessage());
        }
        try {
            result.setAgentMessage("agent " + agentClient.get(host.getInnerIpAddress(), "agent/status")
                    .path("status").asText());
            result.setAgentConnected(true);
        } catch (RuntimeException e) {
            result.setAgentMessage(e.getMessage());
        }
        return result;
    }
}
