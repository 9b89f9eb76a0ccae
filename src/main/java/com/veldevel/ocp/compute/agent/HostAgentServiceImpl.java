/*
 * Records agent installs as metadb rows, one per install, and talks to each host's agent at its
 * inner IP for config and alarms. A config refresh merges two alarm thresholds, read from
 * properties at construction, into the agent's own config. An alarm read stores the agent's answer
 * on the host's newest install row. Both agent calls log and swallow runtime failures, while an
 * unknown host still fails with NotFoundException before any call.
 */
package com.veldevel.ocp.compute.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HostAgentServiceImpl implements HostAgentService {

    private final HostRepository hostRepository;

    private final HostAgentRepository hostAgentRepository;

    private final HostAgentClient agentClient;

    private final Map<String, Object> agentConfig;

    public HostAgentServiceImpl(HostRepository hostRepository, HostAgentRepository hostAgentRepository,
            HostAgentClient agentClient,
            @Value("${ocp.agent.alarm.disk-usage-percent:95}") int diskUsagePercent,
            @Value("${ocp.agent.alarm.memory-usage-percent:95}") int memoryUsagePercent) {
        this.hostRepository = hostRepository;
        this.hostAgentRepository = hostAgentRepository;
        this.agentClient = agentClient;
        // Fixed at startup, and each threshold is 95 when its property is unset; Map.of makes the
        // map immutable.
        this.agentConfig = Map.of("alarm.disk.usage.percent", diskUsagePercent,
                "alarm.memory.usage.percent", memoryUsagePercent);
    }

    @Override
    public void recordInstall(Long hostId, String version, OffsetDateTime installTime) {
        // Always a new row, so older installs stay; the newest one, by highest id, is the one
        // alarms attach to.
        HostAgentEntity agent = new HostAgentEntity();
        agent.setHostId(hostId);
        agent.setVersion(version);
        agent.setLastInstallTime(installTime);
        hostAgentRepository.save(agent);
    }

    @Override
    public void refreshHostAgentConfig(Long hostId) {
        HostEntity host = host(hostId);
        try {
            // The cast needs the agent's config to be a JSON object; if it is not, the
            // ClassCastException is caught below like any other failure.
            ObjectNode config = (ObjectNode) agentClient.get(host.getInnerIpAddress(), "agent/config");
            // Only the two threshold keys are set or replaced; every other key the agent returned
            // is sent back unchanged.
            agentConfig.forEach(config::putPOJO);
            agentClient.put(host.getInnerIpAddress(), "agent/config", config);
        } catch (RuntimeException e) {
            log.warn("Agent config of host {} not refreshed: {}", host.getInnerIpAddress(), e.getMessage());
        }
    }

    @Override
    public void getHostAgentAlarmsByHost(Long hostId) {
        HostEntity host = host(hostId);
        JsonNode alarms;
        try {
            alarms = agentClient.get(host.getInnerIpAddress(), "agent/alarms");
        } catch (RuntimeException e) {
            log.warn("Alarms of host {} not read: {}", host.getInnerIpAddress(), e.getMessage());
            return;
        }
        // Newest first, so get(0) is the latest install.
        List<HostAgentEntity> agents = hostAgentRepository.findByHostIdOrderByIdDesc(hostId);
        if (agents.isEmpty()) {
            log.warn("Host {} has no agent install recorded, alarms not kept: {}", host.getInnerIpAddress(), alarms);
            return;
        }
        HostAgentEntity agent = agents.get(0);
        // Saved even when the answer is empty, which replaces the alarms kept from the last read.
        agent.setAlarms(alarms.toString());
        agent.setAlarmTime(OffsetDateTime.now());
        hostAgentRepository.save(agent);
        if (!alarms.isEmpty()) {
            log.warn("Agent of host {} raises alarms: {}", host.getInnerIpAddress(), alarms);
        }
    }

    @Override
    public List<HostAgent> getHostAgentsByHostIds(List<Long> hostIds) {
        // Every install row of each host is returned, so a host installed twice appears twice;
        // alarmTime has no matching property on HostAgent and is not copied.
        return hostAgentRepository.findByHostIdIn(hostIds).stream().map(entity -> {
            HostAgent agent = new HostAgent();
            BeanUtils.copyProperties(entity, agent);
            return agent;
        }).toList();
    }

    private HostEntity host(Long hostId) {
        return hostRepository.findById(hostId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMPUTE_RESOURCE_NOT_FOUND, "Host", hostId));
    }
}
