/*
 * Scans every tenant of the given clusters for three conditions: materialized view refreshes that
 * did not finish, latest refreshes that timed out, and killed sessions that are still listed. Each
 * check passes collect a per-tenant reader that maps an object key to a description. Collect turns
 * each entry into an alarm through OcpAlarmService.create, then recovers that type's active alarms
 * under the tenant whose object was not found in this scan. A tenant whose reader throws is logged
 * and skipped, and its alarms stay as they were.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.metadb.repo.AlarmEventRepository;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.obops.internal.tenant.mview.MViewServiceImpl;
import com.veldevel.ocp.obsdk.operator.mview.model.ObMViewRefreshRecord;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class OcpAlarmEventServiceImpl implements OcpAlarmEventService {

    private final ObTenantRepository tenantRepository;

    private final MViewServiceImpl mViewService;

    private final SystemRootObOperatorFactory operatorFactory;

    private final AlarmEventRepository eventRepository;

    private final OcpAlarmService alarmService;

    /** Materialized views whose last refresh started but did not end. */
    @Override
    public void collectMViewRefreshErrorForAlarm(List<ObClusterOverviewEntity> clusters) {
        collect(clusters, "mview_refresh_error", 2, "Materialized view refresh failed", tenant -> {
            Map<String, String> found = new LinkedHashMap<>();
            // A view counts only if it has a last refresh date and its end time is missing or
            // earlier than that date, so a view never refreshed raises nothing. Keys take the form
            // "mview=owner.name".
            mViewService.listMViewsByTenant(tenant.getId()).stream().filter(v -> v.getLastRefreshDate() != null
                    && (v.getLastRefreshEndTime() == null || v.getLastRefreshEndTime().isBefore(v.getLastRefreshDate())))
                    .forEach(v -> found.put("mview=" + v.getOwner() + "." + v.getMviewName(),
                            "refresh started at " + v.getLastRefreshDate() + " did not finish"));
            return found;
        });
    }

    /** Materialized views whose latest refresh ran past the tenant's query timeout. */
    @Override
    public void collectMViewRefreshDelayForAlarm(List<ObClusterOverviewEntity> clusters) {
        collect(clusters, "mview_refresh_delay", 3, "Materialized view refresh timed out", tenant -> {
            Map<String, ObMViewRefreshRecord> latest = new LinkedHashMap<>();
            // putIfAbsent keeps the first record seen for each view key and ignores later records
            // for the same view.
            mViewService.listMViewRefreshRecords(tenant.getId(), null, null, false)
                    .forEach(r -> latest.putIfAbsent("mview=" + r.getMvOwner() + "." + r.getMvName(), r));
            Map<String, String> found = new LinkedHashMap<>();
            latest.forEach((k, r) -> {
                // Only the kept record is tested, so an older timed-out refresh raises nothing
                // once the kept one finished within the timeout.
                if (r.isTimeout()) {
                    found.put(k, "refresh " + r.getRefreshId() + " took " + r.getElapsedTime() + " s");
                }
            });
            return found;
        });
    }

    /** Sessions that were killed but are still listed. */
    @Override
    public void collectSessionKillDelay(List<ObClusterOverviewEntity> clusters) {
        collect(clusters, "session_kill_delay", 4, "Killed session still present", tenant -> {
            Map<String, String> found = new LinkedHashMap<>();
            // The query runs through an operator created for this tenant. Rows whose COMMAND is
            // 'Killed' or whose STATE is 'CLOSED' become "session=ID" keys, with the description
            // "STATE: INFO".
            operatorFactory.createTenantObOperator(tenant).queryForList("SELECT ID, STATE, INFO FROM "
                    + "GV$OB_PROCESSLIST WHERE COMMAND = 'Killed' OR STATE = 'CLOSED'")
                    .forEach(r -> found.put("session=" + r.get("ID"), r.get("STATE") + ": " + r.get("INFO")));
            return found;
        });
    }

    /** Per tenant read (object to description): raises what is found, ends its active alarms no longer found. */
    public void collect(List<ObClusterOverviewEntity> clusters, String alarmType, int level, String summary,
            Function<ObTenantEntity, Map<String, String>> read) {
        for (ObClusterOverviewEntity cluster : clusters) {
            for (ObTenantEntity tenant : tenantRepository.findByObClusterId(cluster.getId())) {
                // The trailing comma makes prefix plus key a full target, such as
                // "cluster=c1,tenant=t1,mview=u.v". It also keeps the prefix for tenant t1 from
                // matching targets of tenant t10 in the recovery query.
                String prefix = "cluster=" + cluster.getName() + ",tenant=" + tenant.getName() + ",";
                Map<String, String> found;
                try {
                    found = read.apply(tenant);
                } catch (RuntimeException e) {
                    // A failed read skips recovery too, so a read error never ends alarms that
                    // could still hold.
                    log.warn("Collect {} of tenant {} failed: {}", alarmType, tenant.getId(), e.getMessage());
                    continue;
                }
                // Every found entry goes to create on each scan, so an object that is still
                // present keeps counting as a repeat of its active alarm.
                found.forEach((object, description) -> {
                    OcpAlarm alarm = new OcpAlarm();
                    alarm.setAlarmType(alarmType);
                    alarm.setAppType(OcpAppType.OCEANBASE);
                    alarm.setScope(OcpAlarmScope.TENANT);
                    alarm.setLevel(level);
                    alarm.setTarget(prefix + object);
                    alarm.setSummary(summary);
                    alarm.setDescription(description);
                    alarmService.create(alarm);
                });
                // Stripping the prefix from each active target gives back the object key that the
                // reader would report. Keys that are absent from this scan's map get their alarm
                // ended.
                eventRepository.findByAlarmTypeAndStatusAndTargetStartingWith(alarmType, OcpAlarmStatus.ACTIVE,
                        prefix).stream().filter(e -> !found.containsKey(e.getTarget().substring(prefix.length())))
                        .forEach(e -> alarmService.recover(alarmType, e.getTarget(), "no longer found"));
            }
        }
    }
}
