/*
 * Sends alarm notifications and records each attempt. notifySubscribers walks the enabled
 * subscriptions and keeps those whose app type, scope, condition and targets take the alarm. For
 * each one it fills the channel's template with the alarm's values and hands the notification to
 * create. create loads the channel with its decrypted secret, calls NotificationSender and saves a
 * row. The row is SENT with the sender's return value, or FAILED with the exception message.
 * Queries use a query-by-example probe whose null fields are ignored.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.core.notification.NotificationSender;
import com.veldevel.ocp.alarm.helper.AlarmTargetMatcher;
import com.veldevel.ocp.alarm.metadb.repo.AlarmNotificationEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmNotificationRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmSubscriptionEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmSubscriptionRepository;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmNotificationRequest;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpNotification;
import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;
import com.veldevel.ocp.core.exception.OcpException;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class OcpAlarmNotificationServiceImpl implements OcpAlarmNotificationService {

    /**
     * Used when a channel's template is blank; the alarm type fills alarmName.
     */
    private static final String DEFAULT_TEMPLATE = "[${alarmName}] ${alarmSummary} (${alarmTarget})";

    private final AlarmNotificationRepository notificationRepository;

    private final AlarmSubscriptionRepository subscriptionRepository;

    /**
     * The concrete class is injected because getWithSecret is not on the interface.
     */
    private final OcpAlarmChannelServiceImpl channelService;

    private final NotificationSender sender;

    @Override
    public OcpNotification create(OcpNotification notification) {
        // Throws NotFoundException before anything is saved if the channel is gone.
        OcpChannel channel = channelService.getWithSecret(notification.getChannelId());
        AlarmNotificationEntity entity = new AlarmNotificationEntity();
        // Status and message are set below from the send outcome, not taken from the caller.
        BeanUtils.copyProperties(notification, entity, "id", "status", "message");
        entity.setCreateTime(OffsetDateTime.now());
        // A HashMap, since alarmId or level may be null and Map.of rejects null values.
        Map<String, Object> extra = new HashMap<>();
        extra.put("alarmId", notification.getAlarmId());
        extra.put("level", notification.getLevel());
        try {
            // Whatever send returns is kept as the message.
            entity.setMessage(sender.send(channel, notification.getTitle(), notification.getContent(), extra));
            entity.setStatus("SENT");
        } catch (OcpException e) {
            entity.setMessage(e.getMessage());
            entity.setStatus("FAILED");
        }
        return toModel(notificationRepository.save(entity));
    }

    @Override
    public Page<OcpNotification> fetchByAlarmId(QueryAlarmNotificationRequest req, Pageable pageable) {
        AlarmNotificationEntity probe = new AlarmNotificationEntity();
        probe.setAlarmId(req.getAlarmId());
        // Blank filters become null so the Example ignores them; a non-numeric channelId or level
        // throws NumberFormatException.
        probe.setChannelId(StringUtils.isBlank(req.getChannelId()) ? null : Long.valueOf(req.getChannelId()));
        probe.setLevel(StringUtils.isBlank(req.getLevel()) ? null : Integer.valueOf(req.getLevel()));
        // Trimmed and upper-cased to match stored values such as SENT and FAILED.
        probe.setStatus(StringUtils.upperCase(StringUtils.trimToNull(req.getStatus())));
        return notificationRepository.findAll(Example.of(probe), pageable).map(this::toModel);
    }

    /** The channel's template (or the default one) with the alarm's variables put in. */
    @Override
    public void notifySubscribers(OcpAlarm alarm) {
        // Each matching subscription sends on its own; a channel lookup failure throws out of the
        // loop and skips the rest.
        for (AlarmSubscriptionEntity subscription : subscriptionRepository.findByEnabledTrue()) {
            OcpSubscriptionCondition condition = subscription.getCondition();
            // A null appType or scope on the subscription matches any alarm.
            if (AlarmConfigService.either(subscription.getAppType(), alarm.getAppType())
                    && AlarmConfigService.either(subscription.getScope(), alarm.getScope()) && takes(condition, alarm)
                    && AlarmTargetMatcher.matches(alarm.getTarget(), condition.getTargets())) {
                // Only the template is read here; create reloads the channel with its secret.
                String template = StringUtils.defaultIfBlank(channelService.getShouldExists(
                        subscription.getChannelId()).getTemplate(), DEFAULT_TEMPLATE);
                // Map.of rejects nulls, so the alarm type and target must be set; summary and
                // description default to empty strings.
                Map<String, String> variables = Map.of("alarmName", alarm.getAlarmType(), "alarmTarget",
                        alarm.getTarget(), "alarmSummary", StringUtils.defaultString(alarm.getSummary()), "alarmCount",
                        String.valueOf(alarm.getCount()), "value", StringUtils.defaultString(alarm.getDescription()));
                // Plain text replacement for each variable; e.g. with the default template, type
                // cpu_high, summary "CPU 95%" and target t1, the result is "[cpu_high] CPU 95%
                // (t1)". A placeholder not in the map, such as ${other}, stays as written.
                for (Map.Entry<String, String> variable : variables.entrySet()) {
                    template = template.replace("${" + variable.getKey() + "}", variable.getValue());
                }
                OcpNotification notification = new OcpNotification();
                notification.setAlarmId(alarm.getId());
                notification.setSubscriptionId(subscription.getId());
                notification.setChannelId(subscription.getChannelId());
                notification.setLevel(alarm.getLevel());
                // The title is built here, apart from the template.
                notification.setTitle("Alarm " + alarm.getAlarmType() + " on " + alarm.getTarget());
                notification.setContent(template);
                // Send failures are recorded by create rather than thrown, so later subscriptions
                // still get their turn.
                create(notification);
            }
        }
    }

    private static boolean takes(OcpSubscriptionCondition condition, OcpAlarm alarm) {
        // ALL yields null, which takes every alarm; a null list under ALARM_TYPE or LEVEL also
        // takes every alarm, while an empty list takes none.
        List<?> values = switch (condition.getSubscriptionType()) {
            case ALL -> null;
            case ALARM_TYPE -> condition.getAlarmTypes();
            case LEVEL -> condition.getLevels();
        };
        // LEVEL checks the alarm's level and ALARM_TYPE its alarm type, using equals; e.g. levels
        // [1,2] take an alarm of level 2.
        return values == null || values.contains(condition.getSubscriptionType()
                == OcpSubscriptionCondition.SubscriptionType.LEVEL ? alarm.getLevel() : alarm.getAlarmType());
    }

    private OcpNotification toModel(AlarmNotificationEntity entity) {
        OcpNotification notification = new OcpNotification();
        BeanUtils.copyProperties(entity, notification);
        return notification;
    }
}
