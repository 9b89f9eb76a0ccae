/*
 * Probes each cluster by listing its servers through the sys tenant, and flips its recorded status
 * between RUNNING and UNAVAILABLE from the result.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;

/** Marks each cluster RUNNING when its sys tenant answers and UNAVAILABLE when it does not. */
public class CheckClusterStatusJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        SystemRootObOperatorFactory factory = BeanUtils.getBean(SystemRootObOperatorFactory.class);
        ObClusterRepository repository = BeanUtils.getBean(ObClusterRepository.class);
        ClusterJobs.forEachCluster("cluster status check", clusters, cluster -> {
            try {
                factory.createObOperator(cluster.getId()).cluster().listServers();
                // On success the status pair is UNAVAILABLE then RUNNING, the reverse of the
                // failure branch below.
                repository.updateStatus(cluster.getId(), ObClusterStatus.UNAVAILABLE, ObClusterStatus.RUNNING);
            } catch (OcpException e) {
                repository.updateStatus(cluster.getId(), ObClusterStatus.RUNNING, ObClusterStatus.UNAVAILABLE);
                // Rethrowing hands the error on to forEachCluster after the status is recorded.
                throw e;
            }
        });
    }
}
