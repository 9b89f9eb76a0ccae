package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.agent.model.HostAgent;

import java.time.OffsetDateTime;
import java.util.List;

/** The agents on the hosts: their installs (kept in the metadb), their config and their alarms. */
public interface HostAgentService {

    /** Records that the agent of this version was installed on the host at the time. */
    void recordInstall(Long hostId, String version, OffsetDateTime installTime);

    /** Sends the current agent settings to the host's agent, keeping the rest of its config. */
    void refreshHostAgentConfig(Long hostId);

    /** Reads the alarms the host's agent raises now and keeps them with its last install. */
    void getHostAgentAlarmsByHost(Long hostId);

    /**
     * Every install record of these hosts, as models. A host has one record per recordInstall
     * call.
     */
    List<HostAgent> getHostAgentsByHostIds(List<Long> hostIds);
}
