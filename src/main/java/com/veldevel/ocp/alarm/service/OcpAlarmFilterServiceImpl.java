/*
 * Manages alarm filters on the AlarmConfigService base, so they share its property copying and
 * audit stamping. create and update first check that startTime comes before endTime. Listing and
 * silencing both load every filter through all() and match in memory. Status is not taken from the
 * stored row: toModel derives it from endTime at read time, so a filter becomes EXPIRED once its
 * endTime has passed.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.helper.AlarmTargetMatcher;
import com.veldevel.ocp.alarm.metadb.repo.AlarmFilterEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmFilterRepository;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmFilterRequest;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmFilter;
import com.veldevel.ocp.alarm.model.OcpAlarmFilter.AlarmFilterStatus;
import com.veldevel.ocp.alarm.model.OcpAlarmFilters;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class OcpAlarmFilterServiceImpl extends AlarmConfigService<AlarmFilterEntity, OcpAlarmFilter>
        implements OcpAlarmFilterService {

    public OcpAlarmFilterServiceImpl(AlarmFilterRepository repository) {
        super(repository, AlarmFilterEntity::new, OcpAlarmFilter::new, "alarm filter");
    }

    @Override
    public OcpAlarmFilter create(OcpAlarmFilter filter) {
        check(filter);
        // The explicit empty array selects the base create(M, String...); create(filter) alone
        // would call this same method again.
        return create(filter, new String[0]);
    }

    @Override
    public OcpAlarmFilters fetch(QueryAlarmFilterRequest req, Integer page, Integer size) {
        // Builds matchers from the plain targets and the JSON form; an empty result switches
        // target filtering off below.
        List<String> targets = AlarmTargetMatcher.matchers(req.getTargets(), req.getTargetJson());
        // A null criterion passes every filter through either. A filter passes the target test
        // when any of its targets equals one of the matchers exactly, and a filter with no targets
        // fails it whenever matchers are given.
        return page(new OcpAlarmFilters(), all().filter(f -> either(OcpAppType.fromValue(req.getAppType()),
                f.getAppType()) && either(OcpAlarmScope.fromValue(req.getScope()), f.getScope())
                && either(req.getCreatedBy(), f.getCreatedBy()) && either(req.getStatus(), f.getStatus())
                && like(req.getKeyword(), f.getName(), f.getDescription())
                && (targets.isEmpty() || f.getTargets() != null && f.getTargets().stream().anyMatch(targets::contains)))
                .toList(), page, size);
    }

    @Override
    public OcpAlarmFilter get(Long id) {
        return toModel(nullSafeGet(id));
    }

    @Override
    public OcpAlarmFilter update(OcpAlarmFilter filter) {
        check(filter);
        return save(nullSafeGet(filter.getId()), filter);
    }

    @Override
    public void delete(Long id) {
        repository.delete(nullSafeGet(id));
    }

    @Override
    public boolean silences(OcpAlarm alarm) {
        OffsetDateTime now = OffsetDateTime.now();
        // A filter silences only while endTime has not passed (see toModel) and once startTime is
        // not after now; e.g. with startTime at 10:00 and now at 09:59 it does not silence yet. A
        // null appType or scope, or a null or empty alarm type list, matches any alarm.
        return all().anyMatch(f -> f.getStatus() == AlarmFilterStatus.VALID && (f.getStartTime() == null
                || !f.getStartTime().isAfter(now)) && either(f.getAppType(), alarm.getAppType())
                && either(f.getScope(), alarm.getScope()) && (f.getAlarmTypes() == null || f.getAlarmTypes().isEmpty()
                        || f.getAlarmTypes().contains(alarm.getAlarmType()))
                && AlarmTargetMatcher.matches(alarm.getTarget(), f.getTargets()));
    }

    @Override
    OcpAlarmFilter toModel(AlarmFilterEntity entity) {
        OcpAlarmFilter filter = super.toModel(entity);
        // Worked out on every read: a null endTime never expires, and an endTime equal to now
        // already counts as EXPIRED because isAfter is strict.
        filter.setStatus(entity.getEndTime() == null || entity.getEndTime().isAfter(OffsetDateTime.now())
                ? AlarmFilterStatus.VALID : AlarmFilterStatus.EXPIRED);
        return filter;
    }

    private static void check(OcpAlarmFilter filter) {
        // Either bound may be open; when both are set, equal times are rejected because isBefore
        // is strict.
        ExceptionUtils.illegalArgs(filter.getStartTime() == null || filter.getEndTime() == null
                || filter.getStartTime().isBefore(filter.getEndTime()), "startTime must come before endTime");
    }
}
