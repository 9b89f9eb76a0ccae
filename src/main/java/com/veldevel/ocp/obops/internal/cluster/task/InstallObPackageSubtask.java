package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.storage.object.ObjectStorageServiceProxy;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Installs the package file (context values rpmName and packageBucket, from the object store) on the host of each
 * server of the cluster, through its agent.
 */
@Component
public class InstallObPackageSubtask extends ClusterSubtask {

    @Autowired
    private ObjectStorageServiceProxy objectStorageServiceProxy;

    @Override
    public void run(TaskContext context) throws Exception {
        String fileName = context.get("rpmName");
        byte[] content = objectStorageServiceProxy.loadObjectAsResource(context.get("packageBucket"), fileName)
                .getContentAsByteArray();
        for (String address : servers(context).stream().map(ObServerEntity::getIp).distinct().toList()) {
            context.log("installed on {}: {}", address, agentClient.post(address, "packages/install",
                    Map.of("fileName", fileName, "content", content)));
        }
    }
}
