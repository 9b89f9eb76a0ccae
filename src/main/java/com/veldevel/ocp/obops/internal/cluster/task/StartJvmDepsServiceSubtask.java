/*
 * Starts the JVM dependency service on each selected server's host through the agent and checks
 * each reply for the requested port. It then inserts or updates the cluster's service record with
 * that port and memory size, and sets it enabled.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterJvmDepsServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterJvmDepsServiceRepository;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.time.OffsetDateTime;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StartJvmDepsServiceSubtask extends ClusterSubtask {

    /**
     * Shared with StopJvmDepsServiceSubtask, so both address the same agent service.
     */
    public static final String SERVICE_NAME = "ob_jvm_deps";

    @Autowired
    private ObClusterJvmDepsServiceRepository jvmDepsServiceRepository;

    @Override
    public void run(TaskContext context) {
        Long clusterId = context.getLong("clusterId");
        int port = context.getLong("port").intValue();
        String memorySize = context.get("memorySize");
        for (ObServerEntity server : servers(context)) {
            // Map.of rejects null values, so memorySize and each server's home path must be set.
            JsonNode status = agentClient.post(server.getIp(), "service/start", Map.of("name", SERVICE_NAME,
                    "port", port, "homePath", server.getHomePath(), "memorySize", memorySize));
            // With port 2900, a reply must have running true and port 2900. A missing running
            // field reads as false, and any failure throws before the record is written.
            if (!status.path("running").asBoolean() || status.path("port").asInt() != port) {
                throw new IllegalStateException("the JVM dependency service of " + server.getIp() + " does not run "
                        + "on port " + port + ": " + status);
            }
            context.log("JVM dependency service runs on {}:{} (pid {})", server.getIp(), port, status.path("pid"));
        }
        ObClusterJvmDepsServiceEntity service = jvmDepsServiceRepository.findByObClusterId(clusterId)
                .orElseGet(ObClusterJvmDepsServiceEntity::new);
        service.setObClusterId(clusterId);
        service.setPort(port);
        service.setMemorySize(memorySize);
        service.setEnabled(true);
        service.setUpdateTime(OffsetDateTime.now());
        jvmDepsServiceRepository.save(service);
    }
}
