/*
 * For each cluster, lists its servers through the sys operator, keeps those flagged as holding a
 * root server and fails that cluster unless one of them is ACTIVE.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;

/** Checks that each cluster has a root server that is ACTIVE. */
public class CheckClusterRootServersJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        SystemRootObOperatorFactory factory = BeanUtils.getBean(SystemRootObOperatorFactory.class);
        ClusterJobs.forEachCluster("root server check", clusters, cluster -> {
            List<ClusterOperator.ServerRow> servers = factory.createObOperator(cluster.getId()).cluster()
                    .listServers();
            // Values are compared as the exact strings YES and ACTIVE; other spellings do not
            // match.
            List<ClusterOperator.ServerRow> rootServers = servers.stream()
                    .filter(s -> "YES".equals(s.getWithRootserver())).toList();
            // noneMatch is true on an empty list, so a cluster reporting no root server fails too,
            // with [] in the message.
            if (rootServers.stream().noneMatch(s -> "ACTIVE".equals(s.getStatus()))) {
                throw new IllegalStateException("no ACTIVE root server among "
                        + rootServers.stream().map(ClusterOperator.ServerRow::getSvrIp).toList());
            }
        });
    }
}
