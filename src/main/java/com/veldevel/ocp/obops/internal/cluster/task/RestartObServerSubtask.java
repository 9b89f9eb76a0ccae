/*
 * Restarts observers in groups, after an optional major freeze. The servers from servers() are
 * narrowed to zoneNames, then either grouped by zone when rolling is true or taken as one group.
 * Each group is stopped in full, started again with an empty config, and polled until every member
 * is ACTIVE before the next group begins.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/** Restarts the observers of the zones named by the context value zoneNames (comma-separated; all when empty). */
@Component
public class RestartObServerSubtask extends ClusterSubtask {

    /**
     * How many one-second polls waitActive makes before it gives up.
     */
    private static final int WAIT_SECONDS = 60;

    @Override
    public void run(TaskContext context) throws InterruptedException {
        ObClusterEntity cluster = cluster(context);
        freezeIfAsked(context, cluster);
        Set<String> zones = Set.of(StringUtils.split(StringUtils.defaultString(context.get("zoneNames")), ','));
        List<ObServerEntity> servers = servers(context).stream()
                .filter(s -> zones.isEmpty() || zones.contains(s.getZoneName())).toList();
        Collection<List<ObServerEntity>> groups = Boolean.parseBoolean(context.get("rolling"))
                ? servers.stream().collect(Collectors.groupingBy(ObServerEntity::getZoneName, TreeMap::new,
                        Collectors.toList())).values() : List.of(servers);
        for (List<ObServerEntity> group : groups) {
            group.forEach(server -> stopServer(context, server));
            group.forEach(server -> startServer(context, server, Map.of()));
            waitActive(context, cluster, group);
        }
    }

    private void waitActive(TaskContext context, ObClusterEntity cluster, List<ObServerEntity> group)
            throws InterruptedException {
        // Servers are matched by ip and getPort(), the value StartObServerSubtask passes as
        // rpcPort, against svr_ip and svr_port in the cluster's server list.
        Set<String> waiting = group.stream().map(s -> s.getIp() + ":" + s.getPort()).collect(Collectors.toSet());
        for (int i = 0; i < WAIT_SECONDS; i++) {
            try {
                // A new operator is made on each poll. An OcpException while the servers come up
                // is logged and retried rather than ending the wait.
                operatorFactory.createObOperator(cluster.getId()).cluster().listServers().stream()
                        .filter(s -> "ACTIVE".equals(s.getStatus()))
                        .forEach(s -> waiting.remove(s.getSvrIp() + ":" + s.getSvrPort()));
            } catch (OcpException e) {
                context.log("cluster not answering yet: {}", e.getMessage());
            }
            if (waiting.isEmpty()) {
                context.log("servers {} ACTIVE", group.stream().map(ObServerEntity::getIp).toList());
                return;
            }
            Thread.sleep(1000);
        }
        // Reached after 60 polls with at least one server still missing, which is about a minute
        // plus query time.
        throw new OcpException(ErrorCodes.OB_CLUSTER_STATUS_INVALID, cluster.getName(), cluster.getStatus(),
                "servers " + waiting + " not ACTIVE " + WAIT_SECONDS + " seconds after their restart");
    }
}
