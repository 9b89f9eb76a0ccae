package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns SSL of cluster clusterId on (with certificate group certificateGroupId) or off (without one) through its
 * ssl_client_authentication parameter, and records on the cluster the group it uses.
 */
@Component
public class SetSslClientAuthenticationSubtask implements Subtask {

    @Autowired
    private SystemRootObOperatorFactory operatorFactory;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ObClusterRepository clusterRepository;

    @Override
    public void run(TaskContext context) {
        Long groupId = context.getLong("certificateGroupId");
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(context.getLong("clusterId"));
        operatorFactory.createObOperator(cluster.getId()).cluster().setParameter("ssl_client_authentication",
                groupId == null ? "False" : "True");
        cluster.setSslCertificateGroupId(groupId);
        cluster.setUpdateTime(OffsetDateTime.now());
        clusterRepository.save(cluster);
        context.log("SSL of cluster {} is {}", cluster.getName(), groupId == null ? "off" : "on, group " + groupId);
    }
}
