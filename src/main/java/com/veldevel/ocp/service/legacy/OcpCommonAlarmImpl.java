package com.veldevel.ocp.service.legacy;

import com.veldevel.ocp.alarm.model.OcpAlarmResp;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/**
 * The channel that {@link AlarmChannelSelector} builds: mail over SMTP, the other types as a JSON
 * POST to their message gateway. It offers only the types whose service is set.
 */
@Slf4j
class OcpCommonAlarmImpl implements OcpCommonAlarm {

    static final String MAIL = "mail";

    /** Null when no mail server is set. */
    private final JavaMailSender mailSender;

    private final String mailFrom;

    /** The gateway URL of each HTTP type that has one. */
    private final Map<String, String> gatewayUrls;

    private final RestClient restClient;

    OcpCommonAlarmImpl(JavaMailSender mailSender, String mailFrom, Map<String, String> gatewayUrls,
            RestClient restClient) {
        this.mailSender = mailSender;
        this.mailFrom = mailFrom;
        this.gatewayUrls = gatewayUrls;
        this.restClient = restClient;
    }

    @Override
    public OcpAlarmResp send(String sendType, String toUser, Map<String, String> msg, String subject, Long alarmId,
            String alarmType) {
        boolean mail = MAIL.equals(sendType) && mailSender != null;
        if (!mail && !gatewayUrls.containsKey(sendType)) {
            throw new IllegalArgumentException(ErrorCodes.ALARM_SEND_TYPE_NOT_SUPPORTED, sendType, offeredTypes());
        }
        List<String> receivers = Arrays.stream(toUser.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .toList();
        if (receivers.isEmpty()) {
            throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "to_user");
        }
        String content = msg.get("content");
        String messageId;
        try {
            messageId = mail ? sendMail(receivers, subject, content)
                    : post(gatewayUrls.get(sendType), sendType, receivers, subject, content, alarmId, alarmType);
        } catch (MessagingException | MailException | RestClientException e) {
            log.warn("Sending {} alarm message to {} failed", sendType, receivers, e);
            throw new UnexpectedException(ErrorCodes.ALARM_SEND_FAILED, sendType, e.getMessage());
        }
        log.info("Sent {} alarm message {} to {}", sendType, messageId, receivers);
        return OcpAlarmResp.builder().alarmId(alarmId).type(sendType).receivers(receivers).messageId(messageId)
                .build();
    }

    private String sendMail(List<String> receivers, String subject, String content) throws MessagingException {
        MimeMessage message = mailSender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
        helper.setFrom(mailFrom);
        helper.setTo(receivers.toArray(String[]::new));
        helper.setSubject(subject);
        helper.setText(content);
        mailSender.send(message);
        return message.getMessageID();
    }

    private String post(String url, String sendType, List<String> receivers, String subject, String content,
            Long alarmId, String alarmType) {
        Map<String, Object> body = new HashMap<>();
        body.put("type", sendType);
        body.put("receivers", receivers);
        body.put("subject", subject);
        body.put("content", content);
        body.put("alarmId", alarmId);
        body.put("alarmType", alarmType);
        Map<?, ?> answer = restClient.post().uri(url).contentType(MediaType.APPLICATION_JSON).body(body)
                .retrieve().body(Map.class);
        return answer == null ? null : String.valueOf(answer.get("messageId"));
    }

    private String offeredTypes() {
        TreeSet<String> types = new TreeSet<>(gatewayUrls.keySet());
        if (mailSender != null) {
            types.add(MAIL);
        }
        return String.join(", ", types);
    }
}
