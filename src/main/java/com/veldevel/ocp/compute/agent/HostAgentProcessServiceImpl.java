/*
 * Keeps one metadb record per agent process of a host, keyed by process name, so each process
 * keeps a stable id across agent reports. Listing pulls the agent's current process list and
 * updates or adds a record for each reported name. It then deletes the records no longer reported
 * and pages what is left. Restart and stop look the record up by id and host, post its name to the
 * agent, and copy the agent's answer back through the same update step that listing uses.
 */
package com.veldevel.ocp.compute.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.compute.agent.model.HostAgentProcess;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostAgentProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostAgentProcessRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class HostAgentProcessServiceImpl implements HostAgentProcessService {

    private final HostService hostService;

    private final HostAgentProcessRepository processRepository;

    private final HostAgentClient agentClient;

    @Override
    public HostAgentProcess getHostAgentProcessByHostIdAndAgentProcessId(Long hostId, Long agentProcessId) {
        // Loaded only so an unknown host fails before the process lookup; the result is not used.
        hostService.nullSafeGetHostEntity(hostId);
        return toModel(process(hostId, agentProcessId));
    }

    @Override
    @Transactional
    public Page<HostAgentProcess> findAllByHostId(Long hostId, Pageable pageable) {
        HostEntity host = hostService.nullSafeGetHostEntity(hostId);
        // Keyed by name, so one host's record names must be distinct, or toMap throws
        // IllegalStateException.
        Map<String, HostAgentProcessEntity> records = processRepository.findByHostId(hostId).stream()
                .collect(Collectors.toMap(HostAgentProcessEntity::getName, Function.identity()));
        Set<String> reported = new HashSet<>();
        for (JsonNode node : agentClient.get(host.getInnerIpAddress(), "agent/processes")) {
            // A name not yet recorded gets a new entity with only hostId set; update then copies
            // the reported name and other fields into it and saves it.
            HostAgentProcessEntity entity = records.computeIfAbsent(node.path("name").asText(), name -> {
                HostAgentProcessEntity added = new HostAgentProcessEntity();
                added.setHostId(hostId);
                return added;
            });
            update(entity, node);
            reported.add(entity.getName());
        }
        // Example: records a and b exist and the agent reports b and c, so b is updated, c is
        // added and a is deleted.
        processRepository.deleteAll(records.values().stream().filter(e -> !reported.contains(e.getName()))
                .toList());
        // Paged after the sync, so the page reflects the adds and deletes; @Transactional puts the
        // sync and this read in one transaction.
        return processRepository.findByHostId(hostId, pageable).map(this::toModel);
    }

    @Override
    public HostAgentProcess restartAgentProcess(Long hostId, Long agentProcessId) {
        return call(hostId, agentProcessId, "agent/processes/restart");
    }

    @Override
    public HostAgentProcess stopAgentProcess(Long hostId, Long agentProcessId) {
        return call(hostId, agentProcessId, "agent/processes/stop");
    }

    /** Asks the agent to act on the process and records the state it answers. */
    private HostAgentProcess call(Long hostId, Long agentProcessId, String path) {
        HostEntity host = hostService.nullSafeGetHostEntity(hostId);
        HostAgentProcessEntity entity = process(hostId, agentProcessId);
        log.info("Agent process {} of host {}: {}", entity.getName(), host.getInnerIpAddress(), path);
        // update returns the saved record, and toModel copies it out, so the caller sees the state
        // the agent answered with.
        return toModel(update(entity, agentClient.post(host.getInnerIpAddress(), path,
                Map.of("name", entity.getName()))));
    }

    private HostAgentProcessEntity process(Long hostId, Long agentProcessId) {
        // Matching on both ids keeps a request for one host from reaching another host's process;
        // a miss is NotFoundException.
        return processRepository.findByIdAndHostId(agentProcessId, hostId).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMPUTE_RESOURCE_NOT_FOUND, "Agent process", agentProcessId));
    }

    /** Copies what the agent reports of the process into its record and saves it. */
    private HostAgentProcessEntity update(HostAgentProcessEntity entity, JsonNode reported) {
        // id and hostId are skipped, so the agent's answer cannot renumber or move the record.
        // Every other matching property is copied, nulls included, so a field the agent leaves out
        // is cleared.
        BeanUtils.copyProperties(agentClient.convert(reported, HostAgentProcess.class), entity, "id", "hostId");
        return processRepository.save(entity);
    }

    private HostAgentProcess toModel(HostAgentProcessEntity entity) {
        HostAgentProcess process = new HostAgentProcess();
        BeanUtils.copyProperties(entity, process);
        return process;
    }
}
