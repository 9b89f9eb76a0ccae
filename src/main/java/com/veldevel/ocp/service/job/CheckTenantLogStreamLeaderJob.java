/*
 * Runs ClusterJobs.forEachCluster over the given clusters, asking each cluster's sys operator for
 * the ids of tenants that have a log stream without a leader.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.job.shard.ClusterJobs;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;

/** Checks that every log stream of every tenant has a leader. */
public class CheckTenantLogStreamLeaderJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        SystemRootObOperatorFactory factory = BeanUtils.getBean(SystemRootObOperatorFactory.class);
        ClusterJobs.forEachCluster("log stream leader check", clusters, cluster -> {
            List<Long> tenants = factory.createObOperator(cluster.getId()).cluster()
                    .listTenantsWithoutLogStreamLeader();
            // An empty list means the cluster passes; otherwise the exception carries the failure
            // to forEachCluster.
            if (!tenants.isEmpty()) {
                throw new IllegalStateException("tenants " + tenants + " have log streams without a leader");
            }
        });
    }
}
