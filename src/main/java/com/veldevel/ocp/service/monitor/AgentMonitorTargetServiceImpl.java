/*
 * Keeps each host's monitor targets in two places: the monitorTargets array in the host agent's
 * config, read and written back through the agent client, and one stored row per host, service
 * type and service name. Adding and removing both go host by host through changeConfig. It first
 * strips the config entries of that type and name, then runs the caller's change. So an add
 * replaces any old entry instead of duplicating it, and a remove is the same strip with nothing
 * added. Stored rows follow the same rule: the old rows for the key are deleted before a new one
 * is saved.
 */
package com.veldevel.ocp.service.monitor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.param.HostMonitorInfo;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.AgentMonitorTargetEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.AgentMonitorTargetRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/** Each host is done on its own: its agent's config is changed first. */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentMonitorTargetServiceImpl implements AgentMonitorTargetService {

    /**
     * Agent path of the config, used for both the read and the write-back in changeConfig.
     */
    private static final String CONFIG = "agent/config";

    private final HostService hostService;

    private final AgentMonitorTargetRepository monitorTargetRepository;

    private final HostAgentClient agentClient;

    @Override
    public void addMonitorTarget(HostServiceType serviceType, String serviceName, String version,
            Long softwarePackageId, List<HostMonitorInfo> hostMonitorInfos) {
        // For each host the agent config is written before its rows are touched, so a failing
        // agent call stops the loop before that host's rows change.
        for (HostMonitorInfo info : hostMonitorInfos) {
            // The entity's inner IP address is where the host's agent is reached.
            HostEntity host = hostService.nullSafeGetHostEntity(info.getHostId());
            // The entry stores the service type by enum name, which is what changeConfig compares
            // when it strips entries, so a later add or remove of the same type and name finds
            // this entry.
            changeConfig(host, serviceType, serviceName, targets -> targets.addObject()
                    .put("serviceType", serviceType.name()).put("serviceName", serviceName)
                    .put("version", version).put("port", info.getPort()));
            // Deleting every row for this host, type and name before saving leaves a single row
            // per key from this method, so re-adding with a new port or version replaces the old
            // row.
            monitorTargetRepository.deleteAll(monitorTargetRepository.findByHostIdAndServiceTypeAndServiceName(
                    host.getId(), serviceType, serviceName));
            AgentMonitorTargetEntity target = new AgentMonitorTargetEntity();
            target.setHostId(host.getId());
            target.setServiceType(serviceType);
            target.setServiceName(serviceName);
            target.setVersion(version);
            target.setSoftwarePackageId(softwarePackageId);
            target.setPort(info.getPort());
            // Set on every add, so a re-add carries the new time rather than the first one.
            target.setCreateTime(OffsetDateTime.now());
            monitorTargetRepository.save(target);
        }
    }

    @Override
    public void removeMonitorTarget(List<Long> hostIds, HostServiceType serviceType, String serviceName) {
        for (Long hostId : hostIds) {
            // An empty change makes changeConfig only strip the matching entries; removing a
            // target that is absent still writes the config back unchanged.
            changeConfig(hostService.nullSafeGetHostEntity(hostId), serviceType, serviceName, targets -> { });
            monitorTargetRepository.deleteAll(monitorTargetRepository.findByHostIdAndServiceTypeAndServiceName(
                    hostId, serviceType, serviceName));
        }
    }

    /**
     * Reads the agent's config, drops the monitor targets of that type and name, lets change add to the list, and puts
     * the config back.
     */
    private void changeConfig(HostEntity host, HostServiceType serviceType, String serviceName,
            Consumer<ArrayNode> change) {
        // The cast expects the agent to answer a JSON object. The same node is edited and sent
        // back, so the config's other keys are kept as they were.
        ObjectNode config = (ObjectNode) agentClient.get(host.getInnerIpAddress(), CONFIG);
        // Kept entries go into a fresh array instead of being removed in place from the array
        // being iterated.
        ArrayNode targets = JsonNodeFactory.instance.arrayNode();
        // path gives a missing node when the config has no monitorTargets, and iterating it yields
        // nothing, so such a config ends up with only what the change adds.
        for (JsonNode target : config.path("monitorTargets")) {
            // An entry is kept when either field differs. An entry lacking serviceType reads it as
            // empty text, which no enum name equals, so it is kept.
            if (!serviceType.name().equals(target.path("serviceType").asText())
                    || !serviceName.equals(target.path("serviceName").asText())) {
                targets.add(target);
            }
        }
        change.accept(targets);
        // set replaces the old array with the filtered and changed one.
        config.set("monitorTargets", targets);
        agentClient.put(host.getInnerIpAddress(), CONFIG, config);
        log.info("Monitor targets of host {}: {}", host.getInnerIpAddress(), targets);
    }
}
