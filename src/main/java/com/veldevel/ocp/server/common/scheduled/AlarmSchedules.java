/*
 * Runs three periodic alarm collectors over OB clusters, each logging the ids of the cluster
 * overview entities in its current shard and passing that shard to OcpAlarmEventService. All use a
 * fixed delay, so the next run starts the configured milliseconds after the previous one ends, and
 * initial delays of 10, 30 and 20 seconds stagger the first runs. The whole configuration is
 * registered unless ocp.alarm.enabled is set to a value other than true; a missing property counts
 * as enabled.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.alarm.OcpAlarmEventService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.sharding.annotation.Shard;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
@ConditionalOnProperty(name = "ocp.alarm.enabled", havingValue = "true", matchIfMissing = true)
public class AlarmSchedules {

    @Autowired
    private OcpAlarmEventService ocpAlarmEventService;

    /**
     * mview refresh error for alarm
     */
    @Scheduled(
        fixedDelayString = "${ocp.alarm-event-mview-refresh-error-fixed-ms:60000}",
        initialDelay = 10000)
    @Shard(by = ObClusterOverviewEntity.class)
    public void collectMviewRefreshErrorForAlarm() {
        // Only the clusters in the current shard are collected; the ids are extracted just for the
        // log line.
        List<ObClusterOverviewEntity> sharded = ShardContext.getCurrentShard();
        List<Long> ids = sharded.stream().map(ObClusterOverviewEntity::getId).collect(Collectors.toList());
        log.info("Collect mview refresh for alarm, clusters={}", ids);
        ocpAlarmEventService.collectMViewRefreshErrorForAlarm(sharded);
    }

    /**
     * mview refresh delay for alarm
     */
    @Scheduled(
        fixedDelayString = "${ocp.alarm-event-mview-refresh-delay-fixed-ms:60000}",
        initialDelay = 30000)
    @Shard(by = ObClusterOverviewEntity.class)
    public void collectMviewRefreshDelayForAlarm() {
        // Same shape as the refresh error collector, with a 30 second initial delay, delegating to
        // the refresh delay collector.
        List<ObClusterOverviewEntity> sharded = ShardContext.getCurrentShard();
        List<Long> ids = sharded.stream().map(ObClusterOverviewEntity::getId).collect(Collectors.toList());
        log.info("Collect mview refresh delay for alarm, clusters={}", ids);
        ocpAlarmEventService.collectMViewRefreshDelayForAlarm(sharded);
    }

    /**
     * session kill delay for alarm
     */
    @Scheduled(
        fixedDelayString = "${ocp.alarm-event-session-kill-delay-fixed-ms:600000}",
        initialDelay = 20000)
    @Shard(by = ObClusterOverviewEntity.class)
    public void collectSessionKillDelayForAlarm() {
        // Defaults to a 600000 ms (10 minute) gap between runs, ten times the default of the two
        // mview collectors.
        List<ObClusterOverviewEntity> sharded = ShardContext.getCurrentShard();
        List<Long> ids = sharded.stream().map(ObClusterOverviewEntity::getId).collect(Collectors.toList());
        log.info("Collect session kill delay for alarm, clusters={}", ids);
        ocpAlarmEventService.collectSessionKillDelay(sharded);
    }
}
