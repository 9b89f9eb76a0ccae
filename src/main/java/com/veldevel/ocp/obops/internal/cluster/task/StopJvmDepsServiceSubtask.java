/*
 * Stops the ob_jvm_deps service on each selected server's host through the agent, then marks the
 * cluster's service record disabled with a new update time. A cluster with no record gets none
 * created.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterJvmDepsServiceRepository;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.time.OffsetDateTime;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StopJvmDepsServiceSubtask extends ClusterSubtask {

    @Autowired
    private ObClusterJvmDepsServiceRepository jvmDepsServiceRepository;

    @Override
    public void run(TaskContext context) {
        Long clusterId = context.getLong("clusterId");
        for (ObServerEntity server : servers(context)) {
            agentClient.post(server.getIp(), "service/stop", Map.of("name", StartJvmDepsServiceSubtask.SERVICE_NAME));
            context.log("JVM dependency service stopped on {}", server.getIp());
        }
        // The record is updated only after every agent stop call returns, so a throwing call
        // leaves it enabled.
        jvmDepsServiceRepository.findByObClusterId(clusterId).ifPresent(service -> {
            service.setEnabled(false);
            service.setUpdateTime(OffsetDateTime.now());
            jvmDepsServiceRepository.save(service);
        });
    }
}
