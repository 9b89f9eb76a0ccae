/*
 * Keeps binlog state in sync on two fixed-delay schedules: cluster status every 30 seconds and
 * instances every 60 seconds by default, with both delays read as seconds because of timeUnit.
 * Each run takes the binlog clusters of the current shard from ShardContext and drops those that
 * are mid-operation or stopped. It then calls the sync service once per remaining cluster, one
 * after another.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.binlog.internal.BinlogClusterSyncService;
import com.veldevel.ocp.binlog.internal.BinlogInstanceSyncService;
import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.sharding.annotation.Shard;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
public class BinlogSchedules {

    @Autowired
    private BinlogClusterSyncService binlogClusterSyncService;

    @Autowired
    private BinlogInstanceSyncService binlogInstanceSyncService;

    @Scheduled(
        fixedDelayString = "${ocp.scheduled.sync-binlog-cluster.seconds:30}",
        initialDelay = 30,
        timeUnit = TimeUnit.SECONDS)
    @Shard(by = BinlogClusterEntity.class)
    public void syncBinlogClustersStatus() {
        List<BinlogClusterEntity> binlogClusters = getConsumableBinlogClusters();
        // The logged size counts clusters after filtering, not the whole shard.
        log.info("Sync binlog clusters, size={}", binlogClusters.size());
        for (BinlogClusterEntity binlogCluster : binlogClusters) {
            binlogClusterSyncService.syncClusterStatus(binlogCluster.getId());
        }
    }

    @Scheduled(
        fixedDelayString = "${ocp.scheduled.sync-binlog-instance.seconds:60}",
        initialDelay = 60,
        timeUnit = TimeUnit.SECONDS)
    @Shard(by = BinlogClusterEntity.class)
    public void syncBinlogInstances() {
        List<BinlogClusterEntity> binlogClusters = getConsumableBinlogClusters();
        log.info("Sync binlog instances, size={}", binlogClusters.size());
        for (BinlogClusterEntity binlogCluster : binlogClusters) {
            binlogInstanceSyncService.syncInstances(binlogCluster.getId());
        }
    }

    private List<BinlogClusterEntity> getConsumableBinlogClusters() {
        // The shard is filtered into a new list, so the list from ShardContext itself is left as
        // is.
        return ShardContext.<BinlogClusterEntity>getCurrentShard().stream()
            .filter(c -> !skipCluster(c))
            .collect(Collectors.toList());
    }

    private boolean skipCluster(BinlogClusterEntity c) {
        // A cluster is skipped while its status reports an operation in progress or when it is
        // STOPPED; every other status is synced.
        return c.getStatus().isOperation()
            || BinlogClusterStatus.STOPPED.equals(c.getStatus());
    }
}
