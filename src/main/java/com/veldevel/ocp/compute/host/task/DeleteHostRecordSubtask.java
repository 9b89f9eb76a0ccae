/*
 * Deletes a host and the metadb rows kept about it, keyed by the context's hostId. Agent and
 * agent-process rows, monitor targets, host-service rows and tag links go first and the host row
 * last, all inside one Spring transaction, so a runtime failure in any step rolls back the earlier
 * deletes.
 */
package com.veldevel.ocp.compute.host.task;

import com.veldevel.ocp.compute.host.HostServiceImpl;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.AgentMonitorTargetRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostAgentProcessRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceRepository;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Removes the host's record and everything recorded of it from the metadb. */
@Component
public class DeleteHostRecordSubtask implements Subtask {

    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostAgentRepository hostAgentRepository;
    @Autowired
    private HostAgentProcessRepository hostAgentProcessRepository;
    @Autowired
    private AgentMonitorTargetRepository agentMonitorTargetRepository;
    @Autowired
    private HostServiceRepository hostServiceRepository;
    @Autowired
    private TagResourceRepository tagResourceRepository;

    @Override
    @Transactional
    public void run(TaskContext context) {
        Long hostId = context.getLong("hostId");
        hostAgentRepository.deleteByHostId(hostId);
        hostAgentProcessRepository.deleteByHostId(hostId);
        // Targets and services are loaded first and then deleted as entities; an empty result
        // deletes nothing.
        agentMonitorTargetRepository.deleteAll(agentMonitorTargetRepository.findByHostId(hostId));
        hostServiceRepository.deleteAll(hostServiceRepository.findByHostIdIn(List.of(hostId)));
        // Tag links are matched by the host tag resource type together with the id, so tags on
        // other resource types that share the same id stay.
        tagResourceRepository.deleteAll(tagResourceRepository.findByResourceTypeAndResourceIdIn(
                HostServiceImpl.TAG_RESOURCE_TYPE, List.of(hostId)));
        // The host row goes after every row that refers to its id.
        hostRepository.deleteById(hostId);
        context.log("host {} removed", hostId);
    }
}
