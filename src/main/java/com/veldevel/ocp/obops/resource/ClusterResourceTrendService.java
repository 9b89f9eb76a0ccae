package com.veldevel.ocp.obops.resource;

import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.obops.cluster.model.ClusterResourceEvent;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

/** A cluster's resource trends from the collected samples and events. */
public interface ClusterResourceTrendService {

    /**
     * Trends scoped to the cluster's name, with the metrics, group-by labels and labels given as
     * query strings.
     */
    List<SeriesMetricValues> resourceTrends(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
            String metrics, String groupBy, String labels);

    /** The cluster's zone, server, unit, pool and tenant events in the time range, which alone selects them. */
    List<ClusterResourceEvent> resourceTrendEvents(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
            String metrics, String groupBy, String labels);

    /** The metric items at each collect time of the range, on the samples with the scope's labels, by group. */
    List<SeriesMetricValues> trends(MetricQueryParams params, Map<String, String> scope);
}
