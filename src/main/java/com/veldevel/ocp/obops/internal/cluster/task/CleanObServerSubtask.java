/*
 * Stops and clears observers through the host agent. For each server picked by servers(), it
 * either posts ob/clean with the server's home path or logs that the server was left alone.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/** Stops each observer of the cluster and deletes its install folder, except the skipped servers. */
@Component
public class CleanObServerSubtask extends ClusterSubtask {

    @Override
    public void run(TaskContext context) {
        // skipServerIds is a comma list of server ids. An absent value skips nothing, and empty
        // pieces such as the one in "4,,9" are dropped.
        List<String> skipped = List.of(StringUtils.split(StringUtils.defaultString(context.get("skipServerIds")),
                ','));
        for (ObServerEntity server : servers(context)) {
            // A null home path is skipped as well, since Map.of below would reject a null value.
            if (skipped.contains(String.valueOf(server.getId())) || server.getHomePath() == null) {
                context.log("observer {}:{} left alone", server.getIp(), server.getPort());
            } else {
                agentClient.post(server.getIp(), "ob/clean", Map.of("homePath", server.getHomePath()));
                context.log("observer {}:{} stopped and cleaned", server.getIp(), server.getPort());
            }
        }
    }
}
