package com.veldevel.ocp.service.legacy;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

/**
 * Chooses the legacy alarm channel from the settings: mail when a mail server is set
 * (spring.mail.host), sms, ivr and ding_robot when their gateway URL is set under
 * ocp.alarm.legacy.
 */
@Component
public class AlarmChannelSelector {

    private final ObjectProvider<JavaMailSender> mailSender;

    private final RestClient.Builder restClientBuilder;

    @Value("${ocp.alarm.legacy.mail.from:ocp-alarm@localhost}")
    private String mailFrom;

    @Value("${ocp.alarm.legacy.sms.url:}")
    private String smsUrl;

    @Value("${ocp.alarm.legacy.ivr.url:}")
    private String ivrUrl;

    @Value("${ocp.alarm.legacy.ding-robot.url:}")
    private String dingRobotUrl;

    public AlarmChannelSelector(ObjectProvider<JavaMailSender> mailSender, RestClient.Builder restClientBuilder) {
        this.mailSender = mailSender;
        this.restClientBuilder = restClientBuilder;
    }

    public OcpCommonAlarm select() {
        Map<String, String> gatewayUrls = new LinkedHashMap<>();
        putIfSet(gatewayUrls, "sms", smsUrl);
        putIfSet(gatewayUrls, "ivr", ivrUrl);
        putIfSet(gatewayUrls, "ding_robot", dingRobotUrl);
        return new OcpCommonAlarmImpl(mailSender.getIfAvailable(), mailFrom, gatewayUrls, restClientBuilder.build());
    }

    private static void putIfSet(Map<String, String> urls, String type, String url) {
        if (StringUtils.isNotBlank(url)) {
            urls.put(type, url);
        }
    }
}
