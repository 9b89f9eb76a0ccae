/*
 * Applies one action to servers and/or a zone. Server statements run for each task server that the
 * cluster lists, skipping the rest. Zone statements run when a zone name is given.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obsdk.operator.ObOperator;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/** Runs the context value action (START, STOP or DELETE) in the cluster. */
@Component
public class AlterZoneOrServerSubtask extends ClusterSubtask {

    @Override
    public void run(TaskContext context) {
        // When deleteServerIds is set, it overwrites serverIds in the context before
        // servers(context) is read.
        if (context.get("deleteServerIds") != null) {
            context.put("serverIds", context.get("deleteServerIds"));
        }
        ObOperator operator = operatorFactory.createObOperator(context.getLong("clusterId"));
        String action = context.get("action");
        String zone = context.get("zoneName");
        Set<String> shown = operator.cluster().listServers().stream().map(s -> s.getSvrIp() + ":" + s.getSvrPort())
                .collect(Collectors.toSet());
        // Servers are altered when no zone is given, and also for DELETE with a zone. Example:
        // DELETE with zone z1 runs DELETE SERVER for each listed server, then STOP ZONE z1, then
        // DELETE ZONE z1.
        if (zone == null || action.equals("DELETE")) {
            for (ObServerEntity server : servers(context)) {
                String address = server.getIp() + ":" + server.getPort();
                if (shown.contains(address)) {
                    operator.execute("ALTER SYSTEM " + action + " SERVER ?", address);
                    context.log("{} server {}", action, address);
                }
            }
        }
        if (zone != null) {
            // A zone is stopped before it is deleted.
            if (action.equals("DELETE")) {
                operator.execute("ALTER SYSTEM STOP ZONE ?", zone);
            }
            operator.execute("ALTER SYSTEM " + action + " ZONE ?", zone);
            context.log("{} zone {}", action, zone);
        }
    }
}
