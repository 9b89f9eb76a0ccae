package com.veldevel.ocp.obops.internal.cluster.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.storage.object.ObjectStorageServiceProxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Installs the package file on the host of each server of the cluster, through its agent. */
@Component
public class InstallObPackageSubtask extends ClusterSubtask {

    @Autowired
    private ObjectStorageServiceProxy objectStorageServiceProxy;

    @Override
    public void run(TaskContext context) throws Exception {
        JsonNode packageByZone = JsonUtils.parseJsonString(StringUtils.defaultIfEmpty(context.get("packageByZone"),
                "{}"));
        Map<String, byte[]> contents = new HashMap<>();
        Set<String> installed = new HashSet<>();
        for (ObServerEntity server : servers(context)) {
            JsonNode zonePackage = packageByZone.path(server.getZoneName());
            String bucket = zonePackage.path("bucket").asText(context.get("packageBucket"));
            String fileName = zonePackage.path("fileName").asText(context.get("rpmName"));
            if (!installed.add(server.getIp() + "/" + fileName)) {
                continue;
            }
            if (!contents.containsKey(fileName)) {
                contents.put(fileName, objectStorageServiceProxy.loadObjectAsResource(bucket, fileName)
                        .getContentAsByteArray());
            }
            context.log("installed on {}: {}", server.getIp(), agentClient.post(server.getIp(), "packages/install",
                    Map.of("fileName", fileName, "content", contents.get(fileName))));
        }
    }
}
