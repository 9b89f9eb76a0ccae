/*
 * Runs periodic SQL curing inspections on the cluster overview entities assigned through @Shard.
 * The configuration is registered only when ocp-perf.sql.cure.enabled equals true in any letter
 * case.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.sharding.annotation.Shard;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;
import com.veldevel.ocp.diagnosis.SqlCuringService;
import com.veldevel.ocp.perf.sql.SnapshotProperties;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
@ConditionalOnExpression("'${ocp-perf.sql.cure.enabled}'.equalsIgnoreCase('true')")
public class SqlCureSchedules {

    @Autowired
    private SnapshotProperties snapshotProperties;
    @Autowired
    private SqlCuringService sqlCuringService;

    @Shard(by = ObClusterOverviewEntity.class)
    @Scheduled(fixedDelayString = "${ocp.scheduled.sql-cure.interval.seconds:60}", initialDelay = 60,
               timeUnit = TimeUnit.SECONDS)
    public void sqlCuringInspect() {
        List<ObClusterOverviewEntity> sharded = ShardContext.getCurrentShard();
        // Clusters whose name gets false from SnapshotProperties.enableGenerateSnapshot are
        // skipped, so the logged ids list only the clusters actually inspected.
        List<ObClusterOverviewEntity> clusters = sharded.stream()
                .filter(c -> snapshotProperties.enableGenerateSnapshot(c.getName())).toList();
        List<Long> ids = clusters.stream().map(ObClusterOverviewEntity::getId).toList();
        log.info("sql curing inspect, clusters={}", ids);
        // Clusters are inspected one after another. By default, the next run starts 60 seconds
        // after this loop finishes.
        for (ObClusterOverviewEntity cluster : clusters) {
            sqlCuringService.inspect(cluster);
        }
    }
}
