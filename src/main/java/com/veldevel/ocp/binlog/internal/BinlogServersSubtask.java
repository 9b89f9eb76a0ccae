package com.veldevel.ocp.binlog.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.constant.binlog.BinlogServerStatus;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogClusterRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogParameterRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogServerRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/** Runs a binlog task's steps (install, start, stop, delete) on its servers through their agents. */
@Component
@RequiredArgsConstructor
public class BinlogServersSubtask implements Subtask {

    private final BinlogClusterServiceImpl clusterService;
    private final BinlogClusterRepository clusterRepository;
    private final BinlogServerRepository serverRepository;
    private final BinlogInstanceRepository instanceRepository;
    private final BinlogParameterRepository parameterRepository;
    private final SoftwarePackageRepository packageRepository;
    private final TaskInstanceManager taskInstanceManager;
    private final HostAgentClient agent;
    private final BinlogServerClient client;
    private final ObjectMapper objectMapper;

    /** The task running the steps on the servers; status (optional) and version are the cluster's afterwards. */
    public TaskInstance submit(String name, BinlogClusterEntity cluster, List<BinlogServerEntity> servers,
            String steps, String status, String version) {
        Map<String, Object> context = new HashMap<>(Map.of("clusterId", cluster.getId(), "steps", steps,
                "serverIds", servers.stream().map(s -> s.getId().toString()).collect(Collectors.joining(","))));
        context.put("status", status);
        context.put("version", version);
        return taskInstanceManager.submit(name + " binlog cluster " + cluster.getName(), context,
                List.of(BinlogServersSubtask.class));
    }

    public List<BinlogServerEntity> newServers(BinlogClusterEntity cluster, List<HostEntity> hosts) {
        return hosts.stream().map(host -> {
            BinlogServerEntity server = new BinlogServerEntity();
            server.setClusterId(cluster.getId());
            server.setHostId(host.getId());
            server.setIp(host.getInnerIpAddress());
            server.setPort(cluster.getPort());
            server.setStatus(BinlogServerStatus.INSTALLING);
            server.setCreateTime(OffsetDateTime.now());
            return serverRepository.save(server);
        }).toList();
    }

    public SoftwarePackageEntity nullSafeGetPackage(String version) {
        return packageRepository.nullSafeGetRpm("binlog-server", version);
    }

    @Override
    public void run(TaskContext context) throws Exception {
        BinlogClusterEntity cluster = clusterService.nullSafeGet(context.getLong("clusterId"));
        String status = context.get("status");
        // a retry skips the servers already deleted
        for (BinlogServerEntity server : serverRepository.findAllById(Arrays.stream(StringUtils.split(
                context.get("serverIds"), ",")).map(Long::valueOf).toList())) {
            try {
                for (String step : context.get("steps").split(",")) {
                    step(step, cluster, server, context.get("version"));
                    context.log("{} on {}: done", step, server.getIp());
                }
            } catch (Exception e) {
                server.setStatus(BinlogServerStatus.ABNORMAL);
                serverRepository.save(server);
                if (status != null) {
                    cluster.setStatus(BinlogClusterStatus.ABNORMAL);
                    clusterRepository.save(cluster);
                }
                throw e;
            }
        }
        if ("DELETED".equals(status)) {
            parameterRepository.deleteAll(parameterRepository.findByClusterId(cluster.getId()));
            clusterRepository.delete(cluster);
        } else if (status != null) {
            cluster.setStatus(BinlogClusterStatus.valueOf(status));
            cluster.setVersion(context.get("version") == null ? cluster.getVersion() : context.get("version"));
            cluster.setUpdateTime(OffsetDateTime.now());
            clusterRepository.save(cluster);
        }
    }

    private void step(String step, BinlogClusterEntity cluster, BinlogServerEntity server, String version)
            throws Exception {
        String name = "binlog_server_" + server.getPort();
        String home = "/home/admin/" + name;
        if (step.equals("install")) {
            SoftwarePackageEntity rpm = nullSafeGetPackage(version == null ? cluster.getVersion() : version);
            agent.installPackage(server.getIp(), rpm.getBucketName(), rpm.getName());
        } else if (step.equals("start")) {
            Map<String, String> parameters = BinlogClusterParameterService.values(
                    parameterRepository.findByClusterIdAndInstanceNameIsNull(cluster.getId()));
            agent.writeFile(server.getIp(), home + "/conf/server.json", objectMapper.writeValueAsString(
                    Map.of("password", clusterService.password(cluster), "parameters", parameters)));
            agent.post(server.getIp(), "service/start", Map.of("name", name, "kind", "binlog_server", "port",
                    server.getPort(), "homePath", home, "packageName", "binlog-server"));
            awaitStatus(server, clusterService.password(cluster));
            server.setStatus(BinlogServerStatus.RUNNING);
            serverRepository.save(server);
        } else if (step.equals("stop")) {
            agent.post(server.getIp(), "service/stop", Map.of("name", name));
            server.setStatus(BinlogServerStatus.STOPPED);
            serverRepository.save(server);
        } else {
            var instances = instanceRepository.findByServerId(server.getId());
            if (server.getStatus() == BinlogServerStatus.RUNNING) {
                for (var instance : instances) {
                    client.send(server, clusterService.password(cluster), "DELETE",
                            "/api/v1/instances/" + instance.getName(), null);
                }
            }
            agent.post(server.getIp(), "service/stop", Map.of("name", name));
            agent.writeFile(server.getIp(), home + "/conf/server.json", null);
            instanceRepository.deleteAll(instances);
            serverRepository.delete(server);
        }
    }

    /** Waits up to 30 s for the started server to answer its status. */
    private void awaitStatus(BinlogServerEntity server, String password) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                client.get(server, password, "/api/v1/status");
                return;
            } catch (OcpException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
