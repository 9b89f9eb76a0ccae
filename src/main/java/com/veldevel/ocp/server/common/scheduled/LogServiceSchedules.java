/*
 * Periodically syncs the log service clusters of the current shard, one at a time.
 * getConsumableLogServiceClusters reads the shard and drops, through skipCluster, any cluster that
 * is STOPPED or whose status does not allow manual operation. syncLogServiceClustersStatus then
 * passes each remaining id to LogServiceClusterSyncService.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.sharding.annotation.Shard;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;
import com.veldevel.ocp.logservice.LogServiceClusterSyncService;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@Slf4j
public class LogServiceSchedules {

    @Autowired
    private LogServiceClusterSyncService logServiceClusterSyncService;

    /**
     * The 60 second delay counts from the end of a run, so a slow round of syncs pushes the next
     * round back instead of overlapping it.
     */
    @Shard(by = LogServiceClusterEntity.class)
    @Scheduled(fixedDelayString = "${ocp.scheduled.sync-logservice-cluster.seconds:60}",
               initialDelay = 30, timeUnit = TimeUnit.SECONDS)
    public void syncLogServiceClustersStatus() {
        List<LogServiceClusterEntity> logServiceClusters = getConsumableLogServiceClusters();
        // The size is taken after filtering, so it counts only the clusters about to be synced.
        log.info("Sync logservice clusters, size={}", logServiceClusters.size());
        // Clusters are synced one at a time. An exception from one is logged, and the loop goes
        // on with the rest.
        for (LogServiceClusterEntity cluster : logServiceClusters) {
            try {
                logServiceClusterSyncService.syncLogServiceCluster(cluster.getId());
            } catch (Exception e) {
                log.warn("Sync logservice cluster failed, id={}", cluster.getId(), e);
            }
        }
    }

    private List<LogServiceClusterEntity> getConsumableLogServiceClusters() {
        // The explicit type argument fixes the element type of the generic shard list so the
        // status filter can read each entity.
        return ShardContext.<LogServiceClusterEntity>getCurrentShard().stream()
                .filter(cluster -> !skipCluster(cluster))
                .collect(Collectors.toList());
    }

    /**
     * Returns true for a cluster to leave out. A STOPPED cluster is skipped even if its status
     * allows manual operation, and a cluster whose status forbids manual operation is skipped
     * whatever that status is.
     */
    private boolean skipCluster(LogServiceClusterEntity cluster) {
        return !cluster.getStatus().canManualOperate()
                || LogServiceClusterStatus.STOPPED.equals(cluster.getStatus());
    }

}
