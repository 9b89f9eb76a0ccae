/*
 * Runs a VPC connection check on a short fixed delay, 5 seconds by default, with the first run 20
 * seconds after startup. The bean exists only when ocp.network.vpc.mode.enabled equals "true",
 * compared without regard to case. The job takes no shard; a distributed lock guards each run
 * instead.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.job.vpc.CheckVpcConnectJob;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
@ConditionalOnExpression("'${ocp.network.vpc.mode.enabled}'.equalsIgnoreCase('true')")
public class VpcSchedules {

    /**
     * The lock bounds of 5 and 3 are kept in the same range as the default 5-second delay between
     * runs.
     */
    @Scheduled(fixedDelayString = "${ocp.scheduled.check-vpc-conn.interval.seconds:5}", initialDelay = 20,
            timeUnit = TimeUnit.SECONDS)
    @DistributedLock(value = "check-vpc-connection-schedule", lockAtMostFor = 5, lockAtLeastFor = 3)
    public void checkVpcConnect() {
        log.info("Check VPC connect schedule.");
        new CheckVpcConnectJob().run();
    }

}
