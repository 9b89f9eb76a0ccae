package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.agent.model.HostAgentProcess;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** The processes of a host's agent, kept with stable ids and synced from what the agent reports. */
public interface HostAgentProcessService {

    /** The recorded process of that host; NotFoundException when the host or its process does not exist. */
    HostAgentProcess getHostAgentProcessByHostIdAndAgentProcessId(Long hostId, Long agentProcessId);

    /** Syncs the host's process records with what its agent reports now, then pages them. */
    Page<HostAgentProcess> findAllByHostId(Long hostId, Pageable pageable);

    /** Restarts the process through the agent and records the state the agent answers. */
    HostAgentProcess restartAgentProcess(Long hostId, Long agentProcessId);

    /** Stops the process through the agent and records the state the agent answers. */
    HostAgentProcess stopAgentProcess(Long hostId, Long agentProcessId);
}
