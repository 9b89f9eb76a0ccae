package com.veldevel.ocp.obops.internal.cluster.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ClusterOperator.ServerRow;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Restarts the cluster's servers through their hosts' agents, zone by zone so that the other zones keep serving,
 * each on the newest server package installed, and waits for the cluster to see each one active in destVersion.
 * Servers that run destVersion already are left alone, so a retry goes on where it stopped.
 */
@Component
@RequiredArgsConstructor
public class RestartServersForUpgradeSubtask implements Subtask {

    private static final long WAIT_MILLIS = 60_000;

    private final ClusterDaoManager clusterDaoManager;
    private final HostAgentClient hostAgentClient;
    private final SystemRootObOperatorFactory operatorFactory;

    @Override
    public void run(TaskContext context) throws InterruptedException {
        Long clusterId = context.getLong("clusterId");
        String destVersion = context.get("destVersion");
        Map<String, List<ObServerEntity>> serversByZone = clusterDaoManager.listServers(clusterId).stream()
                .collect(Collectors.groupingBy(ObServerEntity::getZoneName, TreeMap::new, Collectors.toList()));
        for (Map.Entry<String, List<ObServerEntity>> zone : serversByZone.entrySet()) {
            for (ObServerEntity server : zone.getValue()) {
                Map<String, String> home = Map.of("homePath", server.getHomePath());
                if (destVersion.equals(hostAgentClient.post(server.getIp(), "ob/status", home).path("version")
                        .asText())) {
                    continue;
                }
                hostAgentClient.post(server.getIp(), "ob/stop", home);
                JsonNode started = hostAgentClient.post(server.getIp(), "ob/start", home);
                if (!destVersion.equals(started.path("version").asText())) {
                    throw new OcpException(ErrorCodes.OB_CLUSTER_UPGRADE_PACKAGE_NOT_FOUND, destVersion,
                            "server " + server.getIp() + ":" + server.getPort() + ", which runs "
                                    + started.path("version").asText() + " after its restart");
                }
                context.log("server {}:{} of zone {} restarted in {}", server.getIp(), server.getPort(),
                        zone.getKey(), destVersion);
            }
            for (ObServerEntity server : zone.getValue()) {
                awaitActive(clusterId, server, destVersion);
            }
        }
    }

    private void awaitActive(Long clusterId, ObServerEntity server, String destVersion) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        String seen = "nothing";
        while (System.currentTimeMillis() < deadline) {
            try {
                ServerRow row = operatorFactory.createObOperator(clusterId).cluster().listServers().stream()
                        .filter(s -> s.getSvrIp().equals(server.getIp()) && s.getSvrPort().equals(server.getPort()))
                        .findFirst().orElse(null);
                if (row != null && "ACTIVE".equals(row.getStatus()) && destVersion.equals(row.getBuildVersion())) {
                    return;
                }
                seen = row == null ? "no such server" : row.getStatus() + " in " + row.getBuildVersion();
            } catch (RuntimeException e) {
                seen = e.getMessage();
            }
            Thread.sleep(1000);
        }
        throw new OcpException(ErrorCodes.OB_OPERATION_FAILED, "waiting for server " + server.getIp() + ":"
                + server.getPort() + " to be active in " + destVersion, clusterId, "it is " + seen);
    }
}
