/*
 * Sends a legacy alarm message by mail or by POSTing it to an HTTP gateway, choosing between them
 * from the send type and from which ocp.alarm.legacy settings are present. send checks that the
 * type has a configured channel and that there is at least one receiver, then sends. Mail and REST
 * failures become one send-failed error. Settings are read from the environment on each call.
 */
package com.veldevel.ocp.service.legacy;

import com.veldevel.ocp.alarm.core.notification.NotificationSender;
import com.veldevel.ocp.alarm.model.OcpAlarmResp;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import jakarta.mail.MessagingException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.mail.MailException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/** The channel that {@link AlarmChannelSelector} builds. */
@Slf4j
@RequiredArgsConstructor
class OcpCommonAlarmImpl implements OcpCommonAlarm {

    private static final String PREFIX = "ocp.alarm.legacy.";

    private static final String MAIL = "mail";

    /**
     * Types sent through an HTTP gateway, each with the setting that holds its URL.
     */
    private static final Map<String, String> GATEWAY_URL_KEYS = Map.of("sms", PREFIX + "sms.url",
            "ivr", PREFIX + "ivr.url", "ding_robot", PREFIX + "ding-robot.url");

    private final Environment environment;

    private final RestClient restClient;

    @Override
    public OcpAlarmResp send(String sendType, String toUser, Map<String, String> msg, String subject, Long alarmId,
            String alarmType) {
        // Mail is only used when the type is mail and a mail host is set.
        boolean mail = MAIL.equals(sendType) && isSet(PREFIX + "mail.host");
        String gatewayUrl = GATEWAY_URL_KEYS.containsKey(sendType) ? setting(GATEWAY_URL_KEYS.get(sendType)) : null;
        // A type with neither channel set fails and lists the types that are set, e.g. "mail,
        // sms".
        if (!mail && StringUtils.isBlank(gatewayUrl)) {
            throw new IllegalArgumentException(ErrorCodes.ALARM_SEND_TYPE_NOT_SUPPORTED, sendType, offeredTypes());
        }
        // "a@x, ,b@x" gives [a@x, b@x]; blank entries are dropped.
        List<String> receivers = Arrays.stream(toUser.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .toList();
        if (receivers.isEmpty()) {
            throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "to_user");
        }
        String content = msg.get("content");
        String messageId;
        try {
            // A message id comes back from either channel and is logged and returned.
            messageId = mail ? sendMail(receivers, subject, content)
                    : post(gatewayUrl, sendType, receivers, subject, content, alarmId, alarmType);
        } catch (MessagingException | MailException | RestClientException e) {
            log.warn("Sending {} alarm message to {} failed", sendType, receivers, e);
            throw new UnexpectedException(ErrorCodes.ALARM_SEND_FAILED, sendType, e.getMessage());
        }
        log.info("Sent {} alarm message {} to {}", sendType, messageId, receivers);
        return OcpAlarmResp.builder().alarmId(alarmId).type(sendType).receivers(receivers).messageId(messageId)
                .build();
    }

    private String sendMail(List<String> receivers, String subject, String content) throws MessagingException {
        // The port defaults to 25 when unset, and an unset username or password is passed as null.
        return NotificationSender.mail(setting(PREFIX + "mail.host"), environment.getProperty(PREFIX + "mail.port",
                Integer.class, 25), setting(PREFIX + "mail.username"), setting(PREFIX + "mail.password"),
                environment.getProperty(PREFIX + "mail.from", "ocp-alarm@localhost"), receivers, subject, content);
    }

    private String post(String url, String sendType, List<String> receivers, String subject, String content,
            Long alarmId, String alarmType) {
        // A HashMap, since subject, content, alarmId or alarmType may be null and Map.of refuses
        // null values.
        Map<String, Object> body = new HashMap<>();
        body.put("type", sendType);
        body.put("receivers", receivers);
        body.put("subject", subject);
        body.put("content", content);
        body.put("alarmId", alarmId);
        body.put("alarmType", alarmType);
        return NotificationSender.post(restClient, url, body);
    }

    private String offeredTypes() {
        // Sorted, so the list reads the same each time, e.g. "ding_robot, mail, sms".
        TreeSet<String> types = new TreeSet<>();
        GATEWAY_URL_KEYS.forEach((type, key) -> {
            if (isSet(key)) {
                types.add(type);
            }
        });
        if (isSet(PREFIX + "mail.host")) {
            types.add(MAIL);
        }
        return String.join(", ", types);
    }

    private String setting(String key) {
        return environment.getProperty(key);
    }

    private boolean isSet(String key) {
        // Treats an unset, empty or whitespace-only setting as not set.
        return StringUtils.isNotBlank(setting(key));
    }
}
