/*
 * Delivers a title and content through one channel and returns the resulting message id. The
 * testing overload wraps the main send and turns its UnexpectedException into a failed answer. The
 * main send converts mail, REST and URL errors into UnexpectedException with ALARM_SEND_FAILED.
 * The mail and post methods are static and take all their inputs as arguments.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpChannelType;
import com.veldevel.ocp.alarm.model.OcpTestNotification;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/**
 * Sends messages through a channel: mail over SMTP to its recipients (url smtp://[user@]host:port, the secret its
 * password), the other kinds as JSON posted to its url; gives back the message id.
 */
@Slf4j
@Component
public class NotificationSender {

    private final RestClient restClient;

    /**
     * The RestClient is built once from the injected builder and reused for every post.
     */
    public NotificationSender(RestClient.Builder restClientBuilder) {
        this.restClient = restClientBuilder.build();
    }

    /** Tries the channel with the message; a failure is told in the answer. */
    public OcpTestNotification send(OcpChannel channel, OcpTestNotification notification) {
        try {
            // Map.of() as extra leaves only the standard fields in the body. Success is set only
            // after send returns without throwing.
            notification.setMessage(send(channel, notification.getTitle(), notification.getContent(), Map.of()));
            notification.setSuccess(true);
        } catch (UnexpectedException e) {
            // Only UnexpectedException is caught, so any other runtime error reaches the caller.
            notification.setMessage(e.getMessage());
        }
        return notification;
    }

    /** The secret is the plain one; extra goes into the JSON body. */
    public String send(OcpChannel channel, String title, String content, Map<String, Object> extra) {
        try {
            if (channel.getType() == OcpChannelType.MAIL) {
                URI url = URI.create(channel.getUrl());
                return mail(url.getHost(), url.getPort() < 0 ? 25 : url.getPort(), url.getUserInfo(),
                        channel.getSecret(), "ocp-alarm@localhost", channel.getRecipients(), title, content);
            }
            // The body starts as a copy of extra, so the fixed keys type, receivers, subject,
            // content and secret overwrite any extra entries with the same names.
            Map<String, Object> body = new HashMap<>(extra);
            body.put("type", channel.getType().getValue());
            body.put("receivers", channel.getRecipients());
            body.put("subject", title);
            body.put("content", content);
            body.put("secret", channel.getSecret());
            return post(restClient, channel.getUrl(), body);
        } catch (MessagingException | MailException | RestClientException | IllegalArgumentException e) {
            // IllegalArgumentException covers a malformed url rejected by URI.create. All four
            // kinds are logged in full, then rethrown as one error carrying the channel type and
            // the cause's message.
            log.warn("Sending through channel {} failed", channel.getName(), e);
            throw new UnexpectedException(ErrorCodes.ALARM_SEND_FAILED, channel.getType().getValue(), e.getMessage());
        }
    }

    public static String mail(String host, int port, String username, String password, String from,
            List<String> receivers, String subject, String content) throws MessagingException {
        // A new sender is built for every message, so no host, credentials or properties carry
        // over between channels.
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost(host);
        sender.setPort(port);
        // Authentication is turned on only when a user name is present. Otherwise the password is
        // not set and the mail goes out unauthenticated.
        if (StringUtils.isNotBlank(username)) {
            sender.setUsername(username);
            sender.setPassword(password);
            sender.getJavaMailProperties().put("mail.smtp.auth", "true");
        }
        MimeMessage message = sender.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
        helper.setFrom(from);
        // An empty receivers list gives an empty recipient array, and a null list throws
        // NullPointerException here, which send does not catch.
        helper.setTo(receivers.toArray(String[]::new));
        helper.setSubject(subject);
        helper.setText(content);
        sender.send(message);
        // The Message-ID is read after sending, by which time JavaMail has set it on the message.
        return message.getMessageID();
    }

    /** Posts the body; the answer's messageId. */
    public static String post(RestClient restClient, String url, Map<String, Object> body) {
        // By default a 4xx or 5xx reply makes retrieve throw a RestClientException, which send
        // converts. A successful reply body is read as a plain Map.
        Map<?, ?> answer = restClient.post().uri(url).contentType(MediaType.APPLICATION_JSON).body(body).retrieve()
                .body(Map.class);
        // A reply with no body gives null. A body without messageId gives the text "null", because
        // String.valueOf turns a null value into "null".
        return answer == null ? null : String.valueOf(answer.get("messageId"));
    }
}
