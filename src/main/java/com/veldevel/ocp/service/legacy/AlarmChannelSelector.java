/*
 * Gives out the legacy alarm channel: each select call builds a new OcpCommonAlarmImpl from the
 * environment and a fresh RestClient.
 */
package com.veldevel.ocp.service.legacy;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

@Component
@RequiredArgsConstructor
public class AlarmChannelSelector {

    private final Environment environment;

    private final RestClient.Builder restClientBuilder;

    public OcpCommonAlarm select() {
        return new OcpCommonAlarmImpl(environment, restClientBuilder.build());
    }
}
