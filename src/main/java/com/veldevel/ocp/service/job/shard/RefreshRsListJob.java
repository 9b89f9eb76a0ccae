/*
 * Reads the rootservice_list parameter from each cluster through its system operator, and writes
 * it to the cluster's metadb record when it differs.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;
import java.util.Objects;

/** Keeps each cluster's root server list in the metadb, where proxies and the config URL read it. */
public class RefreshRsListJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        SystemRootObOperatorFactory factory = BeanUtils.getBean(SystemRootObOperatorFactory.class);
        ObClusterRepository repository = BeanUtils.getBean(ObClusterRepository.class);
        ClusterJobs.forEachCluster("root server list refresh", clusters, cluster -> {
            String rootServers = factory.createObOperator(cluster.getId()).cluster().getParameter("rootservice_list");
            // A cluster with no record throws here, and ClusterJobs reports it with the other
            // failures.
            ObClusterEntity entity = repository.findById(cluster.getId()).orElseThrow();
            // A null parameter leaves the record as it is, and an equal one skips the save, so the
            // row is only written when the list changes.
            if (rootServers != null && !Objects.equals(rootServers, entity.getRootServers())) {
                entity.setRootServers(rootServers);
                repository.save(entity);
            }
        });
    }
}
