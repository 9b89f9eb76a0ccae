package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.time.OffsetDateTime;

import org.springframework.stereotype.Component;

/**
 * Turns SSL of cluster clusterId on (with certificate group certificateGroupId) or off (without one) through its
 * ssl_client_authentication parameter, and records on the cluster the group it uses.
 */
@Component
public class SetSslClientAuthenticationSubtask extends ClusterSubtask {

    @Override
    public void run(TaskContext context) {
        Long groupId = context.getLong("certificateGroupId");
        ObClusterEntity cluster = cluster(context);
        operatorFactory.createObOperator(cluster.getId()).cluster().setParameter("ssl_client_authentication",
                groupId == null ? "False" : "True");
        cluster.setSslCertificateGroupId(groupId);
        cluster.setUpdateTime(OffsetDateTime.now());
        clusterRepository.save(cluster);
        context.log("SSL of cluster {} is {}", cluster.getName(), groupId == null ? "off" : "on, group " + groupId);
    }
}
