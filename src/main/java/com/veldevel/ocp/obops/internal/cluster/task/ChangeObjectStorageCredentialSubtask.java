/*
 * Points every object-storage path the cluster (clusterId) lists at the access id and key from the
 * task context, decrypting the key once before the loop.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obsdk.operator.OperationsOperator;

import org.springframework.stereotype.Component;

/** Gives the cluster the access id and key for each object-storage path its tenants use. */
@Component
public class ChangeObjectStorageCredentialSubtask extends ClusterSubtask {

    @Override
    public void run(TaskContext context) {
        OperationsOperator operations = operatorFactory.createObOperator(context.getLong("clusterId")).operations();
        String accessKey = credentialService.decrypt(context.get("accessKey"));
        // Each listed path gets the same id and key, and an empty list changes nothing.
        for (String path : operations.listStoragePaths()) {
            operations.changeStorageAccess(path, context.get("accessId"), accessKey);
            context.log("path {} uses access id {}", path, context.get("accessId"));
        }
    }
}
