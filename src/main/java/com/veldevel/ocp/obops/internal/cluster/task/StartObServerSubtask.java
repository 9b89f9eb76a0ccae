/*
 * Starts the observer of each selected server through startServer. When packageName is set, it
 * sends the first-start config: cluster name and id, zone, SQL and RPC ports, the parameters JSON
 * read as a map, and the package name. Otherwise the config is empty.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StartObServerSubtask extends ClusterSubtask {

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public void run(TaskContext context) throws Exception {
        ObClusterEntity cluster = cluster(context);
        for (ObServerEntity server : servers(context)) {
            Map<String, Object> config = new HashMap<>();
            if (context.get("packageName") != null) {
                config.put("clusterName", cluster.getName());
                config.put("clusterId", cluster.getObClusterId());
                config.put("zone", server.getZoneName());
                config.put("sqlPort", server.getSqlPort());
                config.put("rpcPort", server.getPort());
                // parameters must hold a JSON object, because readValue into Map.class fails on
                // other JSON such as an array.
                config.put("parameters", objectMapper.readValue(context.get("parameters"), Map.class));
                config.put("packageName", context.get("packageName"));
            }
            startServer(context, server, config);
        }
    }
}
