/*
 * Runs the replication daemon on a fixed delay. The whole configuration bean is registered only
 * when the ocp.multi-cluster.enabled property equals true in any letter case.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.ha.mc.scheduler.ReplicationTaskScheduler;
import com.veldevel.ocp.service.common.DistributedLock;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
@ConditionalOnExpression("'${ocp.multi-cluster.enabled}'.equalsIgnoreCase('true')")
public class MultiClusterSchedules {

    @Autowired(required = false)
    private ReplicationTaskScheduler replicationTaskScheduler;

    /**
     * The fixed delay counts from the end of one run to the start of the next, 5 seconds by
     * default. The first run starts 20 seconds after startup, under the lock name
     * replication-daemon-schedule.
     */
    @Scheduled(fixedDelayString = "${ocp.scheduled.replication-daemon.interval.seconds:5}", initialDelay = 20,
               timeUnit = TimeUnit.SECONDS)
    @DistributedLock(value = "replication-daemon-schedule", lockAtMostFor = 5, lockAtLeastFor = 3)
    public void ocpReplicationDaemon() {
        log.info("Replication daemon.");
        replicationTaskScheduler.scheduleOnce();
    }
}
