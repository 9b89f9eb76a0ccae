/*
 * Reads a cluster's event rows over a root connection for a time window, filters them in memory by
 * module and event name, cuts out the requested page and turns each row's local timestamp into an
 * offset time in this server's zone. The meta method reads every event with no time bounds and
 * groups event names under their module. Both methods go through events(), which replaces a
 * missing bound with a fixed early or late date.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.ocp.obops.cluster.ClusterSystemEventService;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEvent;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEventMeta;
import com.veldevel.ocp.obsdk.operator.ClusterOperator.EventRow;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/** Reads the cluster's root service event view as root@sys and filters and pages the events here. */
public class ClusterSystemEventServiceImpl implements ClusterSystemEventService {

    @Autowired
    private SystemRootObOperatorFactory operatorFactory;

    @Override
    public Page<ClusterSystemEvent> findSystemEvents(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime, List<String> modules, List<String> events, Pageable pageable) {
        // The whole window is read first and filtered here. A null or empty modules or events list
        // puts no limit on that field.
        List<EventRow> rows = events(clusterId, startTime, endTime).stream()
                .filter(row -> (CollectionUtils.isEmpty(modules) || modules.contains(row.getModule()))
                        && (CollectionUtils.isEmpty(events) || events.contains(row.getEvent()))).toList();
        // The total passed to PageImpl is the count of all matches, taken before skip and limit.
        // For example, offset 20 and page size 10 with 25 matches give 5 items and a total of 25.
        return new PageImpl<>(rows.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).map(row -> {
            ClusterSystemEvent event = copy(row, new ClusterSystemEvent());
            // The row timestamp is a LocalDateTime, so it is read as a wall time in the server's
            // default zone.
            event.setTimestamp(row.getTimestamp().atZone(ZoneId.systemDefault()).toOffsetDateTime());
            return event;
        }).toList(), pageable, rows.size());
    }

    @Override
    public ClusterSystemEventMeta findSystemEventMeta(Long clusterId) {
        // TreeMap and TreeSet sort modules and event names alphabetically, and a repeated event
        // name appears only once under its module.
        return new ClusterSystemEventMeta(events(clusterId, null, null).stream().collect(Collectors.groupingBy(
                EventRow::getModule, TreeMap::new, Collectors.mapping(EventRow::getEvent,
                        Collectors.toCollection(TreeSet::new)))));
    }

    private List<EventRow> events(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime) {
        // A null start becomes 1970-01-01T00:00 and a null end becomes 9999-01-01T00:00, so a
        // missing bound leaves that side of the window open.
        return operatorFactory.createObOperator(clusterId).cluster().listEvents(local(startTime, 1970),
                local(endTime, 9999));
    }

    /** The time in this server's zone; for null the start of the year given. */
    private static LocalDateTime local(OffsetDateTime time, int year) {
        // An instant keeps its moment but is shown as local time. For example, 10:00+02:00 on a
        // server running in UTC becomes 08:00.
        return time == null ? LocalDateTime.of(year, 1, 1, 0, 0)
                : time.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }
}
