/*
 * Keeps the lifecycle of alarm events. create opens an event for a new type and target, or counts
 * a repeat on the current one. recover and resolveAlarm end the current event. Every change saves
 * an alarm record with the event's status and level at that moment. A newly raised event also gets
 * an overview row, and it notifies subscribers if it is not silenced. The remaining methods read
 * an event, its records, or its recovery details by id, and analyzeAlarm sends an event's facts to
 * the large model client.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.ai.client.LargeModelClient;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.helper.AlarmTargetMatcher;
import com.veldevel.ocp.alarm.metadb.repo.AlarmEventEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmEventRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmOverviewEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmOverviewRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRecordEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRecordRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRuleRepository;
import com.veldevel.ocp.alarm.model.AlarmAnalyzeParam;
import com.veldevel.ocp.alarm.model.AlarmRecord;
import com.veldevel.ocp.alarm.model.AlarmRecoverDescription;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmMenu;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.obops.common.Beans;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Flux;

/** DefaultPerfConfiguration makes it, as bean ocpAlarmService. */
public class OcpAlarmServiceImpl implements OcpAlarmService {

    /**
     * The container fills these fields after construction; an instance made with new outside the
     * container leaves them null.
     */
    @Autowired
    private AlarmEventRepository eventRepository;
    @Autowired
    private AlarmRecordRepository recordRepository;
    @Autowired
    private AlarmOverviewRepository overviewRepository;
    @Autowired
    private AlarmRuleRepository ruleRepository;
    @Autowired
    private OcpAlarmFilterService filterService;
    @Autowired
    private OcpAlarmNotificationService notificationService;
    @Autowired
    private LargeModelClient largeModelClient;
    @Autowired
    private Environment environment;

    @Override
    @Transactional
    public synchronized OcpAlarm create(OcpAlarm alarm) {
        AlarmRuleEntity rule = ruleRepository.findByAlarmType(alarm.getAlarmType()).orElse(null);
        if (rule != null && !rule.isEnabled()) {
            return null;
        }
        OffsetDateTime now = OffsetDateTime.now();
        AlarmEventEntity event = current(alarm.getAlarmType(), alarm.getTarget()).orElse(null);
        // A new event is raised only when the type and target have no active or silenced event.
        boolean raised = event == null;
        if (raised) {
            event = new AlarmEventEntity();
            // The caller's id, status, resolvedAt and count are not copied, so those fields are
            // always set here. The rule's level replaces the alarm's level when the rule has one.
            BeanUtils.copyProperties(alarm, event, "id", "status", "resolvedAt", "count");
            if (rule != null && rule.getLevel() != null) {
                event.setLevel(rule.getLevel());
            }
            event.setActiveAt(now);
            event.setCount(0);
            // The filters decide silencing once, when the event is raised, using the event as
            // built so far.
            event.setStatus(filterService.silences(toModel(event)) ? OcpAlarmStatus.SILENCED : OcpAlarmStatus.ACTIVE);
        }
        event.setDescription(alarm.getDescription());
        event.setLastActiveAt(now);
        // A new event goes from 0 to 1, and each repeat adds one, so the third call for the same
        // target leaves count at 3.
        event.setCount(event.getCount() + 1);
        event = eventRepository.save(event);
        // Every call, first or repeat, leaves one record carrying the saved status and level.
        record(event, alarm.getDescription());
        OcpAlarm saved = toModel(event);
        // The overview row and the notification happen only on the first raise, and only an ACTIVE
        // event notifies, so repeats never notify again.
        if (raised) {
            AlarmOverviewEntity row = new AlarmOverviewEntity();
            // The row gets a fresh id of its own and refers to the event through alarmId.
            BeanUtils.copyProperties(event, row, "id");
            row.setAlarmId(event.getId());
            overviewRepository.save(row);
            if (event.getStatus() == OcpAlarmStatus.ACTIVE) {
                notificationService.notifySubscribers(saved);
            }
        }
        return saved;
    }

    @Override
    @Transactional
    public void recover(String alarmType, String target, String description) {
        // With no active or silenced event for the pair, nothing happens.
        current(alarmType, target).ifPresent(event -> end(event, description));
    }

    /** The alarm of the type and target that is active or silenced. */
    private Optional<AlarmEventEntity> current(String alarmType, String target) {
        // An active event is preferred; a silenced one is used only when none is active.
        return eventRepository.findFirstByAlarmTypeAndTargetAndStatus(alarmType, target, OcpAlarmStatus.ACTIVE)
                .or(() -> eventRepository.findFirstByAlarmTypeAndTargetAndStatus(alarmType, target,
                        OcpAlarmStatus.SILENCED));
    }

    @Override
    public OcpAlarm getAlarmOrRecord(Long id) {
        // The id is tried as an event id first. Only when no event has it is it taken as a record
        // id, and then the record's event is shown with the record's status, level, description
        // and time.
        return eventRepository.findById(id).map(OcpAlarmServiceImpl::toModel).orElseGet(() -> {
            AlarmRecordEntity record = recordRepository.findById(id).orElseThrow(() -> notFound(id));
            OcpAlarm alarm = toModel(nullSafeGet(record.getAlarmId()));
            alarm.setStatus(record.getStatus());
            alarm.setLevel(record.getLevel());
            alarm.setDescription(record.getDescription());
            alarm.setLastActiveAt(record.getCreateTime());
            return alarm;
        });
    }

    @Override
    public Page<AlarmRecord> getAlarmRecords(Long id, Pageable pageable) {
        // An unknown event id fails here with not-found rather than giving an empty page.
        nullSafeGet(id);
        return recordRepository.findByAlarmId(id, pageable).map(entity -> Beans.copy(entity, new AlarmRecord()));
    }

    @Override
    public AlarmRecoverDescription getAlarmRecoverDescription(Long id) {
        AlarmEventEntity event = nullSafeGet(id);
        AlarmRecoverDescription description = new AlarmRecoverDescription();
        description.setAlarmId(id);
        description.setStatus(event.getStatus());
        description.setResolvedAt(event.getResolvedAt());
        description.setDescription(event.getRecoverDescription());
        return description;
    }

    @Override
    public OcpAlarmMenu fetchAlarmMenus() {
        OcpAlarmMenu menu = new OcpAlarmMenu();
        // The channel menu is on unless the property sets it to false.
        menu.setChannelEnabled(environment.getProperty("ocp.alarm.channel.enabled", Boolean.class, true));
        return menu;
    }

    @Override
    @Transactional
    public void resolveAlarm(Long id, String comment) {
        // The recovery description reads resolved by hand, with the comment after a colon when one
        // is given. An event that has already ended is left as it is.
        end(nullSafeGet(id), "resolved by hand" + (comment == null ? "" : ": " + comment));
    }

    @Override
    public Flux<ServerSentEvent<String>> analyzeAlarm(Long id, AlarmAnalyzeParam param) {
        OcpAlarm alarm = toModel(nullSafeGet(id));
        // The question names the alarm type, and the context lists its level, target, status,
        // start time, count, summary and description.
        return largeModelClient.analyze(ErrorCodes.AI_MODEL_NOT_CONFIGURED, id, "Why was alarm " + alarm.getAlarmType()
                + " raised, and what should be done about it?", String.format("Alarm %s of level %s on %s, %s "
                + "since %s, raised %d times: %s. %s", alarm.getAlarmType(), alarm.getLevel(), alarm.getTarget(),
                alarm.getStatus().getValue(), alarm.getActiveAt(), alarm.getCount(), alarm.getSummary(),
                alarm.getDescription()));
    }

    @Override
    public List<String> listFilterLabels(Long id) {
        // The label names are read from the event's stored target string.
        return new ArrayList<>(AlarmTargetMatcher.labels(nullSafeGet(id).getTarget()).keySet());
    }

    private void end(AlarmEventEntity event, String description) {
        // Only active or silenced events move to INACTIVE, so ending an event twice changes
        // nothing and adds no second record.
        if (event.getStatus() == OcpAlarmStatus.ACTIVE || event.getStatus() == OcpAlarmStatus.SILENCED) {
            event.setStatus(OcpAlarmStatus.INACTIVE);
            event.setResolvedAt(OffsetDateTime.now());
            event.setRecoverDescription(description);
            // The record is written from the saved event, so it carries the INACTIVE status.
            record(eventRepository.save(event), description);
        }
    }

    private void record(AlarmEventEntity event, String description) {
        AlarmRecordEntity record = new AlarmRecordEntity();
        record.setAlarmId(event.getId());
        record.setStatus(event.getStatus());
        record.setLevel(event.getLevel());
        record.setDescription(description);
        // The record time is taken when the record is written, not from the event.
        record.setCreateTime(OffsetDateTime.now());
        recordRepository.save(record);
    }

    private AlarmEventEntity nullSafeGet(Long id) {
        return eventRepository.findById(id).orElseThrow(() -> notFound(id));
    }

    private static NotFoundException notFound(Long id) {
        return new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "alarm " + id);
    }

    /**
     * Package-visible so the search service converts events with the same copy.
     */
    static OcpAlarm toModel(AlarmEventEntity entity) {
        return Beans.copy(entity, new OcpAlarm());
    }
}
