/*
 * Reads alarm settings from the Spring Environment on every call rather than caching them.
 */
package com.veldevel.ocp.alarm.configuration;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AlarmPropertyManager {

    private final Environment environment;

    /** How many days rows of ocp2_alarm_overview are kept. */
    public int getAlarmOverviewRefreshTopPreserveDays() {
        // Falls back to 30 when the property is not set.
        return environment.getProperty("ocp.alarm.overview.refresh-top.preserve-days", Integer.class, 30);
    }
}
