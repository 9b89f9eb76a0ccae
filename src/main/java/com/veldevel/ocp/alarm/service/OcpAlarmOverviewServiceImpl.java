/*
 * Computes the alarm overview figures: how many config objects of each kind exist, how many alarms
 * were raised in a time window and at which levels, and ranked counts by app type and scope, alarm
 * type or target. The window and ranking paths read overview rows, of which
 * OcpAlarmServiceImpl.create writes one per newly raised alarm. The active list and the active
 * total read the events' current status instead. Each ranking path turns rows into
 * OcpAlarmOverviewSubTopInfo entries with only the fields it ranks by set, and count then merges
 * equal entries and orders them by size.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.IOcpAlarmOverviewService;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.metadb.repo.AlarmChannelRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmEventRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmFilterRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmGroupRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmOverviewEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmOverviewRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRuleRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmSubscriptionRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmTemplateRepository;
import com.veldevel.ocp.alarm.model.OcpAlarmOverviewSubTopInfo;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewConfigView;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewStatisticView;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewTopView;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class OcpAlarmOverviewServiceImpl implements IOcpAlarmOverviewService {

    private final AlarmOverviewRepository overviewRepository;
    private final AlarmEventRepository eventRepository;
    private final AlarmRuleRepository ruleRepository;
    private final AlarmGroupRepository groupRepository;
    private final AlarmFilterRepository filterRepository;
    private final AlarmTemplateRepository templateRepository;
    private final AlarmSubscriptionRepository subscriptionRepository;
    private final AlarmChannelRepository channelRepository;
    /**
     * Supplies the number of days the ranking window in kept reaches back.
     */
    private final AlarmPropertyManager alarmPropertyManager;

    @Override
    public List<OcpAlarmOverviewSubTopInfo> getAlarmOverviewActiveInfo() {
        // Each active event becomes an entry with only app type and scope set, so the result holds
        // one count per app type and scope pair. For example, two HOST events and one CLUSTER
        // event of one app give counts 2 and 1. The Integer.MAX_VALUE limit keeps every pair.
        return count(eventRepository.findByStatus(OcpAlarmStatus.ACTIVE).stream().map(e -> info(e.getAppType(),
                e.getScope(), null, null)), Integer.MAX_VALUE);
    }

    @Override
    public OcpAlarmOverviewConfigView getAlarmOverviewConfig() {
        OcpAlarmOverviewConfigView view = new OcpAlarmOverviewConfigView();
        view.setRules(ruleRepository.count());
        // Unlike the other figures, the enabled count loads every rule and filters in memory.
        view.setEnabledRules(ruleRepository.findAll().stream().filter(AlarmRuleEntity::isEnabled).count());
        view.setGroups(groupRepository.count());
        view.setFilters(filterRepository.count());
        view.setTemplates(templateRepository.count());
        view.setSubscriptions(subscriptionRepository.count());
        view.setChannels(channelRepository.count());
        return view;
    }

    @Override
    public OcpAlarmOverviewStatisticView getAlarmOverviewBasicInfo(OffsetDateTime startTime, OffsetDateTime endTime) {
        // Equal start and end times pass; a start after the end is rejected before any query runs.
        ExceptionUtils.illegalArgs(!startTime.isAfter(endTime), "startTime must not come after endTime");
        List<AlarmOverviewEntity> rows = overviewRepository.findByActiveAtBetween(startTime, endTime);
        OcpAlarmOverviewStatisticView view = new OcpAlarmOverviewStatisticView();
        // The total counts raises, so a type and target that ended and rose again inside the
        // window counts twice.
        view.setTotal(rows.size());
        // The events behind the window's rows are loaded and only those still ACTIVE now are
        // counted, so silenced or ended ones drop out.
        view.setActive(eventRepository.findAllById(rows.stream().map(AlarmOverviewEntity::getAlarmId).toList())
                .stream().filter(e -> e.getStatus() == OcpAlarmStatus.ACTIVE).count());
        // Rows without a level are dropped because groupingBy rejects a null key; the TreeMap
        // keeps the levels in their natural order.
        view.setCountByLevel(rows.stream().filter(r -> r.getLevel() != null).collect(Collectors.groupingBy(
                AlarmOverviewEntity::getLevel, TreeMap::new, Collectors.counting())));
        return view;
    }

    @Override
    public OcpAlarmOverviewTopView getAlarmOverviewTop(String ruleType) {
        // Any ruleType other than these two exact strings is rejected.
        ExceptionUtils.illegalArgs("alarmType".equals(ruleType) || "target".equals(ruleType),
                "ruleType is alarmType or target");
        boolean byType = "alarmType".equals(ruleType);
        // Only the chosen field is set and the others stay null, so entries group by alarm type
        // alone or by target alone.
        return top(ruleType, kept().map(r -> info(null, null, byType ? r.getAlarmType() : null, byType ? null
                : r.getTarget())));
    }

    @Override
    public OcpAlarmOverviewTopView getAlarmOverviewTopDivide(String appType, String scope) {
        OcpAppType app = OcpAppType.fromValue(appType);
        OcpAlarmScope alarmScope = OcpAlarmScope.fromValue(scope);
        // Only rows whose app type and scope equal the parsed values are kept, and each entry
        // carries those same two values, so the grouping ranks alarm types within that one pair.
        return top("alarmType", kept().filter(r -> r.getAppType() == app && r.getScope() == alarmScope)
                .map(r -> info(app, alarmScope, r.getAlarmType(), null)));
    }

    private Stream<AlarmOverviewEntity> kept() {
        // The window runs from now minus the preserve days up to now, so a setting of 7 covers the
        // last week of raises.
        OffsetDateTime now = OffsetDateTime.now();
        return overviewRepository.findByActiveAtBetween(now.minusDays(
                alarmPropertyManager.getAlarmOverviewRefreshTopPreserveDays()), now).stream();
    }

    private OcpAlarmOverviewTopView top(String ruleType, Stream<OcpAlarmOverviewSubTopInfo> rows) {
        OcpAlarmOverviewTopView view = new OcpAlarmOverviewTopView();
        view.setRuleType(ruleType);
        // Rankings keep at most the ten largest groups.
        view.setContents(count(rows, 10));
        return view;
    }

    /** Counts the like rows, most first. */
    private static List<OcpAlarmOverviewSubTopInfo> count(Stream<OcpAlarmOverviewSubTopInfo> rows, int limit) {
        // The key is the four fields as strings, and String.valueOf gives each null the same text,
        // so two entries with the same fields unset fall into one group.
        Map<List<String>, List<OcpAlarmOverviewSubTopInfo>> groups = rows.collect(Collectors.groupingBy(
                i -> Stream.of(i.getAppType(), i.getScope(), i.getAlarmType(), i.getTarget()).map(String::valueOf)
                        .toList()));
        return groups.values().stream().map(g -> {
            // The first entry of each group stands for it and takes the group size as its count.
            // Groups of sizes 5, 2 and 9 come out as 9, 5, 2.
            OcpAlarmOverviewSubTopInfo info = g.get(0);
            info.setCount(g.size());
            return info;
        }).sorted(Comparator.comparingLong(OcpAlarmOverviewSubTopInfo::getCount).reversed()).limit(limit).toList();
    }

    private static OcpAlarmOverviewSubTopInfo info(OcpAppType appType, OcpAlarmScope scope, String alarmType,
            String target) {
        OcpAlarmOverviewSubTopInfo info = new OcpAlarmOverviewSubTopInfo();
        // A null app type or scope is kept as null rather than a value, so that field takes no
        // part in telling groups apart.
        info.setAppType(appType == null ? null : appType.getValue());
        info.setScope(scope == null ? null : scope.getValue());
        info.setAlarmType(alarmType);
        info.setTarget(target);
        return info;
    }
}
