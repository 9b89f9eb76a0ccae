/*
 * Supplies a schedule group whose config map is built in code instead of read from configuration:
 * one entry, "tick", with fixed rate 1. The map key matches the name of the tick method, and each
 * run of tick increments the shared ticks counter that a test can read.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.server.common.config.scheduled.ScheduledTaskConfig;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/** A config-driven schedule for ScheduledJobsTest. */
@Component
public class TestConfigSchedules extends AbstractSchedules {

    public final AtomicInteger ticks = new AtomicInteger();

    @Override
    String getGroupName() {
        return "TestConfigSchedules";
    }

    @Override
    Map<String, ScheduledTaskConfig.ScheduledConf> getConfigMap() {
        ScheduledTaskConfig.ScheduledConf conf = new ScheduledTaskConfig.ScheduledConf();
        conf.setFixedRate(1);
        return Map.of("tick", conf);
    }

    public void tick() {
        ticks.incrementAndGet();
    }
}
