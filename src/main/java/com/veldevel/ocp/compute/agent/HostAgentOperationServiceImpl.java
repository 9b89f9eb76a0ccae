/*
 * Turns an agent reinstall request into a submitted task. The host is loaded first so the task can
 * be named after its inner IP. The task manager then gets the host id as the task's parameter,
 * plus three subtasks.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.task.InstallAgentSubtask;
import com.veldevel.ocp.compute.host.task.MarkHostOnlineSubtask;
import com.veldevel.ocp.compute.host.task.WaitAgentSubtask;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class HostAgentOperationServiceImpl implements HostAgentOperationService {

    private final HostService hostService;

    private final TaskInstanceManager taskInstanceManager;

    @Override
    public TaskInstance autoReinstallHostAgentWithSystem(Long hostId) {
        HostEntity host = hostService.nullSafeGetHostEntity(hostId);
        // The subtask list sets the run order: install the agent, wait for it to answer, then mark
        // the host online.
        return taskInstanceManager.submit("Reinstall agent of host " + host.getInnerIpAddress(),
                Map.of("hostId", hostId),
                List.of(InstallAgentSubtask.class, WaitAgentSubtask.class, MarkHostOnlineSubtask.class));
    }
}
