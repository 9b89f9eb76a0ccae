/*
 * For each workable cluster, finds the newest event timestamp already stored and asks the cluster
 * for at most BATCH events from there on. It then saves those events tagged with the cluster's id.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSystemEventEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterSystemEventRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.LocalDateTime;
import java.util.List;

/** Copies each cluster's new root service events into the metadb, a batch a run. */
public class SyncSystemEventJob {

    private static final int BATCH = 1000;

    public void run(List<ObClusterOverviewEntity> clusters) {
        SystemRootObOperatorFactory factory = BeanUtils.getBean(SystemRootObOperatorFactory.class);
        ObClusterSystemEventRepository repository = BeanUtils.getBean(ObClusterSystemEventRepository.class);
        ClusterJobs.forEachCluster("system event sync", clusters, cluster -> {
            // A cluster with no stored events starts from the epoch, so its first run takes its
            // earliest events.
            LocalDateTime after = repository.findFirstByObClusterIdOrderByTimestampDesc(cluster.getId())
                    .map(ObClusterSystemEventEntity::getTimestamp).orElse(LocalDateTime.of(1970, 1, 1, 0, 0));
            repository.saveAll(factory.createObOperator(cluster.getId()).cluster().listEvents(after, BATCH).stream()
                    .map(row -> {
                        ObClusterSystemEventEntity event = new ObClusterSystemEventEntity();
                        // Spring copies the properties that the row and the entity share by name;
                        // the cluster id is set after the copy so the row cannot overwrite it.
                        org.springframework.beans.BeanUtils.copyProperties(row, event);
                        event.setObClusterId(cluster.getId());
                        return event;
                    }).toList());
        });
    }
}
