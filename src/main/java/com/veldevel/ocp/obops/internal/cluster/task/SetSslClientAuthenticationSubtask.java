/*
 * Sets ssl_client_authentication on the cluster from certificateGroupId (True with a group, False
 * without), then saves the group id or null and the update time on the cluster record.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.time.OffsetDateTime;

import org.springframework.stereotype.Component;

/** Turns the cluster's SSL on or off through ssl_client_authentication and records its group. */
@Component
public class SetSslClientAuthenticationSubtask extends ClusterSubtask {

    @Override
    public void run(TaskContext context) {
        Long groupId = context.getLong("certificateGroupId");
        ObClusterEntity cluster = cluster(context);
        // The parameter is set before the record is saved, so a failing call leaves the stored
        // group unchanged.
        operatorFactory.createObOperator(cluster.getId()).cluster().setParameter("ssl_client_authentication",
                groupId == null ? "False" : "True");
        cluster.setSslCertificateGroupId(groupId);
        cluster.setUpdateTime(OffsetDateTime.now());
        clusterRepository.save(cluster);
        context.log("SSL of cluster {} is {}", cluster.getName(), groupId == null ? "off" : "on, group " + groupId);
    }
}
