package com.veldevel.ocp.obops.resource;

import com.veldevel.ocp.monitor.model.chart.BarChart;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.obops.cluster.model.DatabaseTablesCapacityInfo;

import java.util.List;

/** A tenant's resource trends and rankings from the collected samples, and its tables from the cluster. */
public interface TenantResourceTrendService {

    /**
     * Trends scoped to the cluster's and the tenant's names; a tenant of another cluster is not
     * found.
     */
    List<SeriesMetricValues> resourceTrends(Long clusterId, Long tenantId, MetricQueryParams params);

    /** The groups with the largest current value of the one metric, at most limit. */
    BarChart resourceTop(Long clusterId, Long tenantId, MetricQueryParams params);

    /** The values of the first group-by label on the tenant's fresh samples. */
    List<String> listSubLevelNames(Long clusterId, Long tenantId, MetricQueryParams params);

    /**
     * The base tables of a database matched without regard to case, each with its row estimate,
     * and their sum.
     */
    DatabaseTablesCapacityInfo findAllTableStats(Long clusterId, Long tenantId, String database);
}
