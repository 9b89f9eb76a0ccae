/*
 * Reads the platform's stored password for user proxyro of tenant sys under the cluster's name,
 * and sets it on the cluster through its operator's ocpConfig. When no password is stored (null),
 * nothing is changed or logged.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import org.springframework.stereotype.Component;

/** Gives the cluster's proxyro user the password the platform keeps for it. */
@Component
public class SetProxyroPasswordSubtask extends ClusterSubtask {

    @Override
    public void run(TaskContext context) {
        ObClusterEntity cluster = cluster(context);
        String password = credentialService.acquireObPassword(cluster.getName(), "sys", "proxyro");
        if (password != null) {
            operatorFactory.createObOperator(cluster.getId()).ocpConfig().setProxyroPasswd(password);
            context.log("proxyro password set");
        }
    }
}
