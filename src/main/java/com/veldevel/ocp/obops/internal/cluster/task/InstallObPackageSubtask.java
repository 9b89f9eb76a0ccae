/*
 * Installs an observer package on each selected server's host through the agent. Bucket and file
 * are chosen per zone from the packageByZone JSON object, falling back to packageBucket and
 * rpmName for zones it lacks or fields it omits.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class InstallObPackageSubtask extends ClusterSubtask {

    @Override
    public void run(TaskContext context) throws Exception {
        JsonNode packageByZone = JsonUtils.parseJsonString(StringUtils.defaultIfEmpty(context.get("packageByZone"),
                "{}"));
        Set<String> installed = new HashSet<>();
        for (ObServerEntity server : servers(context)) {
            JsonNode zonePackage = packageByZone.path(server.getZoneName());
            String bucket = zonePackage.path("bucket").asText(context.get("packageBucket"));
            String fileName = zonePackage.path("fileName").asText(context.get("rpmName"));
            // Keyed by host and file, so two servers on host h1 that need the same file install it
            // only once.
            if (installed.add(server.getIp() + "/" + fileName)) {
                context.log("installed on {}: {}", server.getIp(), agentClient.installPackage(server.getIp(), bucket,
                        fileName));
            }
        }
    }
}
