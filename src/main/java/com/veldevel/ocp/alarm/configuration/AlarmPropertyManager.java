package com.veldevel.ocp.alarm.configuration;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Settings of the alarm module.
 */
@Component
public class AlarmPropertyManager {

    private final Environment environment;

    public AlarmPropertyManager(Environment environment) {
        this.environment = environment;
    }

    /** How many days rows of ocp2_alarm_overview are kept. */
    public int getAlarmOverviewRefreshTopPreserveDays() {
        return environment.getProperty("ocp.alarm.overview.refresh-top.preserve-days", Integer.class, 30);
    }
}
