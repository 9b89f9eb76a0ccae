/*
 * Marks the host named by the context's hostId as ONLINE: it loads the entity, sets the status and
 * update time, saves it and logs the host's inner IP.
 */
package com.veldevel.ocp.compute.host.task;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MarkHostOnlineSubtask implements Subtask {

    @Autowired
    private HostService hostService;
    @Autowired
    private HostRepository hostRepository;

    @Override
    public void run(TaskContext context) {
        HostEntity host = hostService.nullSafeGetHostEntity(context.getLong("hostId"));
        host.setStatus(HostStatus.ONLINE);
        // The update time is set here by hand, to the moment of the change in the server's default
        // offset.
        host.setUpdateTime(OffsetDateTime.now());
        hostRepository.save(host);
        context.log("host {} is ONLINE", host.getInnerIpAddress());
    }
}
