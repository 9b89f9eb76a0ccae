/*
 * Searches stored alarm events with JPA criteria built from a search condition, and returns pages
 * converted by OcpAlarmServiceImpl.toModel. Every search goes through find except the
 * recent-active list. find resolves alarm groups to alarm types and turns target filters into
 * matchers. It then adds one predicate for each condition that is set and ANDs them together. The
 * callers differ only in paging, in sort order, and in the statuses that apply when the condition
 * names none.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.IOcpAlarmSearchService;
import com.veldevel.ocp.alarm.helper.AlarmTargetMatcher;
import com.veldevel.ocp.alarm.metadb.repo.AlarmEventEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmEventRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmGroupRepository;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAlarms;

import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class OcpAlarmSearchServiceImpl implements IOcpAlarmSearchService {

    /**
     * The default statuses for the active alarm search, when the condition lists no status.
     */
    private static final List<OcpAlarmStatus> ACTIVED = List.of(OcpAlarmStatus.ACTIVE, OcpAlarmStatus.SILENCED,
            OcpAlarmStatus.INHIBITED);

    private final AlarmEventRepository eventRepository;

    private final AlarmGroupRepository groupRepository;

    @Override
    public OcpAlarms searchActiveAlarms(OffsetDateTime modifiedAtStart, Integer size) {
        // Only ACTIVE alarms last seen at or after the given time count; silenced and inhibited
        // ones are left out.
        Specification<AlarmEventEntity> spec = (root, query, cb) -> cb.and(cb.equal(root.get("status"),
                OcpAlarmStatus.ACTIVE), cb.greaterThanOrEqualTo(root.get("lastActiveAt"), modifiedAtStart));
        // Always the first page, newest last activity first; PageRequest rejects a size below one.
        return alarms(eventRepository.findAll(spec, PageRequest.of(0, size, Sort.by(Sort.Direction.DESC,
                "lastActiveAt"))).map(OcpAlarmServiceImpl::toModel));
    }

    @Override
    public OcpAlarms search(Integer page, Integer size, EventSearchCondition condition) {
        // The page is 1-based and is shifted to the 0-based PageRequest index, so page 0 is
        // rejected. With no default statuses, a condition without statuses filters on no status.
        return alarms(find(condition, List.of(), PageRequest.of(page - 1, size, Sort.by(Sort.Direction.DESC, "id"))));
    }

    @Override
    public Page<OcpAlarm> searchActivedAlarms(EventSearchCondition condition, Pageable pageable) {
        return find(condition, ACTIVED, pageable);
    }

    @Override
    public Page<OcpAlarm> searchHistoryAlarms(EventSearchCondition condition, Pageable pageable) {
        // History searches default to the ended statuses.
        return find(condition, List.of(OcpAlarmStatus.INACTIVE, OcpAlarmStatus.EXPIRED), pageable);
    }

    private OcpAlarms alarms(Page<OcpAlarm> page) {
        OcpAlarms alarms = new OcpAlarms();
        // Only the page's content and the overall total are kept; the paging details are dropped.
        alarms.setContents(page.getContent());
        alarms.setTotalCount(page.getTotalElements());
        return alarms;
    }

    /** A target matcher's pairs are found in the target as ",k=v,". */
    private Page<OcpAlarm> find(EventSearchCondition c, List<OcpAlarmStatus> defaultStatuses, Pageable pageable) {
        List<String> alarmTypes = new ArrayList<>();
        // With groups chosen, alarms are limited to the types those groups list. A group with no
        // type list adds nothing.
        if (c.getAlarmGroupIds() != null && !c.getAlarmGroupIds().isEmpty()) {
            groupRepository.findAllById(c.getAlarmGroupIds()).forEach(g -> alarmTypes.addAll(g.getAlarmTypes() == null
                    ? List.of() : g.getAlarmTypes()));
            // The extra entry keeps the list non-empty, so the type filter below still applies
            // when the chosen groups list no types.
            alarmTypes.add("");
        }
        List<String> matchers = AlarmTargetMatcher.matchers(c.getAlarmTargets(), c.getTargetJson());
        // Statuses named in the condition replace the defaults entirely.
        List<OcpAlarmStatus> statuses = c.getStatuses() == null || c.getStatuses().isEmpty() ? defaultStatuses
                : c.getStatuses();
        Specification<AlarmEventEntity> spec = (root, query, cb) -> {
            List<Predicate> where = new ArrayList<>();
            if (c.getAppType() != null) {
                where.add(cb.equal(root.get("appType"), c.getAppType()));
            }
            if (c.getScope() != null) {
                where.add(cb.equal(root.get("scope"), c.getScope()));
            }
            if (StringUtils.isNotBlank(c.getAlarmType())) {
                where.add(cb.equal(root.get("alarmType"), c.getAlarmType()));
            }
            // This may apply together with the single alarm type equality above, and both must
            // hold.
            if (!alarmTypes.isEmpty()) {
                where.add(root.get("alarmType").in(alarmTypes));
            }
            if (c.getLevels() != null && !c.getLevels().isEmpty()) {
                where.add(root.get("level").in(c.getLevels()));
            }
            if (!statuses.isEmpty()) {
                where.add(root.get("status").in(statuses));
            }
            if (c.getActiveAtStart() != null) {
                where.add(cb.greaterThanOrEqualTo(root.get("activeAt"), c.getActiveAtStart()));
            }
            if (c.getActiveAtEnd() != null) {
                where.add(cb.lessThanOrEqualTo(root.get("activeAt"), c.getActiveAtEnd()));
            }
            if (StringUtils.isNotBlank(c.getKeyword())) {
                // The keyword is trimmed and lowercased and matched as a substring,
                // case-insensitively, in alarm type, target or summary.
                String like = "%" + c.getKeyword().trim().toLowerCase() + "%";
                where.add(cb.or(cb.like(cb.lower(root.get("alarmType")), like), cb.like(cb.lower(root.get("target")),
                        like), cb.like(cb.lower(root.get("summary")), like)));
            }
            // Matchers are ORed together, and within one matcher every pair must be present. The
            // target is wrapped in commas so a pair matches only a whole segment:
            // cluster=c1,tenant=t1 becomes ,cluster=c1,tenant=t1, and the pattern for tenant=t1
            // matches it while the one for tenant=t does not.
            if (!matchers.isEmpty()) {
                where.add(cb.or(matchers.stream().map(m -> cb.and(AlarmTargetMatcher.labels(m).entrySet().stream()
                        .map(e -> cb.like(cb.concat(cb.concat(",", root.get("target")), ","), "%," + e.getKey() + "="
                                + e.getValue() + ",%")).toArray(Predicate[]::new))).toArray(Predicate[]::new)));
            }
            // With no predicates, the empty conjunction is true and every event matches.
            return cb.and(where.toArray(Predicate[]::new));
        };
        return eventRepository.findAll(spec, pageable).map(OcpAlarmServiceImpl::toModel);
    }
}
