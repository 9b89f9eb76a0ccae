/*
 * Registers one cleaning definition for the alarm overview table, removing rows whose active_at
 * falls at or before today's date minus the configured preserve days. The condition is formatted
 * once at bean creation, and nothing here updates it afterwards.
 */
package com.veldevel.ocp.server.common.config;

import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.service.dataclean.TableCleaningDefinition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AlarmGlobalConfiguration {

    @Autowired
    private AlarmPropertyManager alarmPropertyManager;

    @Bean
    public TableCleaningDefinition cleanOverviewTopDefinition() {
        return TableCleaningDefinition.builder()
                .tableName("ocp2_alarm_overview")
                .condition(String.format("active_at <= date_sub(curdate(), interval %d day)",
                        alarmPropertyManager.getAlarmOverviewRefreshTopPreserveDays()))
                .priority(0)
                .build();
    }
}
