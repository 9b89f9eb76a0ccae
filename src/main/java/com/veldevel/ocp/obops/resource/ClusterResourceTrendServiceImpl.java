/*
 * Builds metric trend series and resource events for a cluster. resourceTrends parses the query
 * strings into MetricQueryParams and calls trends with the cluster's name as a fixed cluster
 * label. For each metric item, trends loads the samples of the item's series over the range and
 * takes the union of their times as the time axis. It then splits the samples into groups by the
 * group-by labels and evaluates the item's expression at every time for every group.
 * resourceTrendEvents reads the cluster's system events from the resource modules between the
 * range's bounds, in the JVM's zone.
 */
package com.veldevel.ocp.obops.resource;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterSystemEventRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.collect.MetricExpression;
import com.veldevel.ocp.monitor.collect.MetricExpression.Sample;
import com.veldevel.ocp.monitor.collect.MetricStore;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryStringParams;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterResourceEvent;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Evaluates the metric items' expressions time by time on the samples of the range. */
@Service
@RequiredArgsConstructor
public class ClusterResourceTrendServiceImpl implements ClusterResourceTrendService {

    /**
     * These modules are the ones passed to the event query's IN condition; events of any other
     * module are left out.
     */
    private static final List<String> RESOURCE_MODULES = List.of("zone", "server", "unit", "resource_pool", "tenant");

    private final ClusterDaoManager clusterDaoManager;
    private final MonitorMetricItemRepository metricItemRepository;
    private final MetricStore metricStore;
    private final ObClusterSystemEventRepository eventRepository;

    @Override
    public List<SeriesMetricValues> resourceTrends(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime, String metrics, String groupBy, String labels) {
        String cluster = clusterDaoManager.nullSafeGetCluster(clusterId).getName();
        // Because filter puts the scope over the query's labels, a cluster label in the labels
        // string is replaced by this cluster's name.
        return trends(MetricQueryParams.builder().startTime(startTime).endTime(endTime).build()
                .fromQueryStringParams(MetricQueryStringParams.builder().metricsStr(metrics).labelsStr(labels)
                        .groupByLabelsStr(groupBy).build()), Map.of("cluster", cluster));
    }

    @Override
    public List<ClusterResourceEvent> resourceTrendEvents(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime, String metrics, String groupBy, String labels) {
        clusterDaoManager.nullSafeGetCluster(clusterId);
        // The end defaults to now and is checked against the start, as in trends. Both bounds are
        // then turned into local wall-clock times for the repository.
        return eventRepository.findByObClusterIdAndModuleInAndTimestampBetweenOrderByTimestamp(clusterId,
                RESOURCE_MODULES, local(startTime), local(end(startTime, endTime))).stream()
                .map(e -> new ClusterResourceEvent(e.getTimestamp(), e.getModule(), e.getEvent(), e.getName1() + "="
                        + e.getValue1() + (e.getName2() == null ? "" : ", " + e.getName2() + "=" + e.getValue2())))
                .toList();
    }

    @Override
    public List<SeriesMetricValues> trends(MetricQueryParams params, Map<String, String> scope) {
        // The end is computed once, so with no end time every item shares the same "now".
        OffsetDateTime end = end(params.getStartTime(), params.getEndTime());
        Map<String, String> filter = filter(params, scope);
        List<SeriesMetricValues> trends = new ArrayList<>();
        // items resolves every key before any store query, so one unknown key fails the whole
        // request.
        for (MonitorMetricItemEntity item : items(metricItemRepository, params.getMetrics())) {
            Map<String, List<Sample>> samples = metricStore.range(MetricExpression.seriesOf(item.getExpr()),
                    params.getStartTime(), end);
            // The time axis is every distinct sample time across all of the item's series, in
            // ascending order. An item whose series have no samples in the range also has no
            // groups, so it adds no series at all.
            List<OffsetDateTime> times = samples.values().stream().flatMap(List::stream).map(Sample::time)
                    .distinct().sorted().toList();
            for (Map<String, String> group : groups(samples, filter, params.getGroupByLabels())) {
                // A group's label values are put over the shared filter, and evaluate receives the
                // result as its label filter.
                Map<String, String> groupFilter = new HashMap<>(filter);
                groupFilter.putAll(group);
                // At each time, evaluate sees for each series name only the samples at or before
                // that time, so later samples never reach an earlier point. A name the store
                // returned nothing for gets an empty list. The samples are rescanned for every
                // point, so the cost grows with the number of times multiplied by the number of
                // samples.
                trends.add(new SeriesMetricValues(item.getMetric(), group, times.stream().map(time ->
                        new SeriesMetricValues.Point(time, MetricExpression.evaluate(item.getExpr(), name -> samples
                                .getOrDefault(name, List.of()).stream().filter(s -> !s.time().isAfter(time))
                                .toList(), groupFilter))).toList()));
            }
        }
        return trends;
    }

    /** The metric items of the keys; an unknown key is an illegal argument. */
    static List<MonitorMetricItemEntity> items(MonitorMetricItemRepository repository, List<String> metrics) {
        // An empty metric list is refused before any lookup. Keys are looked up in the order
        // given, and the first unknown one ends the call.
        ExceptionUtils.illegalArgs(!metrics.isEmpty(), "no metrics");
        return metrics.stream().map(key -> repository.findByMetric(key).orElseThrow(() ->
                new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "unknown metric " + key))).toList();
    }

    /** The params' labels with the scope's over them. */
    static Map<String, String> filter(MetricQueryParams params, Map<String, String> scope) {
        // Scope entries are put last, so they win on a shared key. For example, labels {cluster=a,
        // zone=z1} with scope {cluster=b} give {cluster=b, zone=z1}.
        Map<String, String> filter = new HashMap<>(params.getLabels());
        filter.putAll(scope);
        return filter;
    }

    /** The distinct values of the labels on the samples that have them all and match the filter. */
    static Set<Map<String, String>> groups(Map<String, List<Sample>> samples, Map<String, String> filter,
            List<String> labels) {
        // A sample counts when its labels contain every filter entry and every group-by label. Its
        // group is only the group-by labels, in a sorted map. The LinkedHashSet drops repeated
        // groups and keeps the order they were first seen: grouping by zone over samples in z1,
        // z2, z1 gives {zone=z1} then {zone=z2}. With no group-by labels, each matching sample
        // maps to the empty map, giving one group {}, or no group when none match.
        return samples.values().stream().flatMap(List::stream).map(Sample::labels)
                .filter(l -> l.entrySet().containsAll(filter.entrySet()) && l.keySet().containsAll(labels))
                .map(l -> labels.stream().collect(Collectors.toMap(k -> k, l::get, (a, b) -> a, TreeMap::new)))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static OffsetDateTime end(OffsetDateTime startTime, OffsetDateTime endTime) {
        // A null end means now. A start is required, and an end equal to the start is allowed.
        OffsetDateTime end = endTime == null ? OffsetDateTime.now() : endTime;
        ExceptionUtils.illegalArgs(startTime != null && !end.isBefore(startTime), "the range ends before its start");
        return end;
    }

    private static LocalDateTime local(OffsetDateTime time) {
        // The event query takes wall-clock times in the JVM's default zone, so the instant is
        // shifted into that zone before its offset is dropped.
        return time.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }
}
