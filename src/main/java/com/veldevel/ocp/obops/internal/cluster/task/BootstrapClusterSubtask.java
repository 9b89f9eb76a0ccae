/*
 * Bootstraps a cluster from its task server records, sorted by id. The first server of each zone
 * becomes that zone's root server, bootstrap runs through a connection to the lowest-id server,
 * and the root password is then changed to the one credentialService returns for the cluster. The
 * root servers are marked and saved, and the remaining servers are added to their zones
 * afterwards.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.operator.ObOperator;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/** Bootstraps a new cluster from the first server of each zone (in the order they were asked for). */
@Component
public class BootstrapClusterSubtask extends ClusterSubtask {

    @Override
    public void run(TaskContext context) {
        ObClusterEntity cluster = cluster(context);
        List<ObServerEntity> servers = servers(context).stream().sorted(Comparator.comparing(ObServerEntity::getId))
                .toList();
        Map<String, ObServerEntity> rootServers = new LinkedHashMap<>();
        // putIfAbsent keeps each zone's lowest-id server. The LinkedHashMap orders zones by first
        // appearance in the id order. Example: ids 1 (z1), 2 (z2), 3 (z1) give {z1: 1, z2: 2}, and
        // server 3 is added later.
        servers.forEach(server -> rootServers.putIfAbsent(server.getZoneName(), server));
        // With no servers, get(0) throws before any cluster call is made.
        ObServerEntity first = servers.get(0);
        ObOperator operator = new ObOperator(ConnectProperties.builder().address(first.getIp())
                .port(first.getSqlPort()).clusterName(cluster.getName()).tenantName("sys").username("root")
                .password("").build());
        Map<String, String> bootstrap = new LinkedHashMap<>();
        rootServers.forEach((zone, server) -> bootstrap.put(zone, server.getIp() + ":" + server.getPort()));
        operator.cluster().bootstrap(bootstrap);
        context.log("bootstrapped with {}", bootstrap);
        // The password change runs only after bootstrap, on the same connection that bootstrapped.
        operator.user().changePassword("root", credentialService.acquireObPassword(cluster.getName(), "sys",
                "root"));
        rootServers.values().forEach(server -> server.setWithRootserver(true));
        serverRepository.saveAll(rootServers.values());
        for (ObServerEntity server : servers) {
            // Only servers that are not root servers are added here; each addition opens an
            // operator through the factory by cluster id.
            if (!rootServers.containsValue(server)) {
                operatorFactory.createObOperator(cluster.getId()).cluster()
                        .addServer(server.getIp() + ":" + server.getPort(), server.getZoneName());
                context.log("added server {}:{} to zone {}", server.getIp(), server.getPort(), server.getZoneName());
            }
        }
    }
}
