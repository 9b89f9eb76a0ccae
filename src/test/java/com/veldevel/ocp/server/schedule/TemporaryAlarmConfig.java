package com.veldevel.ocp.server.schedule;

import com.veldevel.ocp.service.legacy.AlarmChannelSelector;
import com.veldevel.ocp.service.legacy.OcpCommonAlarm;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** TEMPORARY until BeanConfiguration joins the build. */
@Configuration
public class TemporaryAlarmConfig {
    @Bean
    public OcpCommonAlarm ocpCommonAlarm(AlarmChannelSelector selector) {
        return selector.select();
    }
}
