/*
 * Serves a tenant's metric trends, a top-N bar chart and the values of a grouping label. Each
 * query is scoped by the cluster's name and the tenant's name as labels, after checking that the
 * tenant belongs to the cluster. Trend series come from ClusterResourceTrendService, and label
 * values from the MetricStore's recent samples over the series that the metric items' expressions
 * use. The file also lists a database's base tables with their row estimates, through an operator
 * for the tenant.
 */
package com.veldevel.ocp.obops.resource;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.collect.MetricExpression;
import com.veldevel.ocp.monitor.collect.MetricStore;
import com.veldevel.ocp.monitor.model.chart.BarChart;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.DatabaseTablesCapacityInfo;
import com.veldevel.ocp.obops.cluster.model.DatabaseTablesCapacityInfo.TableCapacity;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** Scopes the metric queries to the tenant's labels. */
@Service
@RequiredArgsConstructor
public class TenantResourceTrendServiceImpl implements TenantResourceTrendService {

    private final ClusterDaoManager clusterDaoManager;
    private final ObTenantRepository tenantRepository;
    private final MonitorMetricItemRepository metricItemRepository;
    private final MetricStore metricStore;
    private final ClusterResourceTrendService clusterResourceTrendService;
    private final SystemRootObOperatorFactory operatorFactory;
    /**
     * How far back resourceTop starts, 300 seconds unless configured.
     */
    @Value("${ocp.monitor.sample.fresh-seconds:300}")
    private long freshSeconds;

    @Override
    public List<SeriesMetricValues> resourceTrends(Long clusterId, Long tenantId, MetricQueryParams params) {
        // A tenant that belongs to another cluster raises NotFoundException here, before any
        // metric is read.
        return clusterResourceTrendService.trends(params, Map.of("cluster", cluster(clusterId), "tenant",
                tenant(clusterId, tenantId).getName()));
    }

    /** The last values of the trends over the fresh samples' window. */
    @Override
    public BarChart resourceTop(Long clusterId, Long tenantId, MetricQueryParams params) {
        // Exactly one metric, and a limit that is either absent or at least 1.
        ExceptionUtils.illegalArgs(params.getMetrics().size() == 1, "the top takes one metric");
        ExceptionUtils.illegalArgs(params.getLimit() == null || params.getLimit() > 0, "limit must be positive");
        // Mutates the caller's params: the window starts freshSeconds ago, and grouping falls back
        // to svr_ip.
        params.setStartTime(OffsetDateTime.now().minusSeconds(freshSeconds));
        params.setGroupByLabels(params.getGroupByLabels().isEmpty() ? List.of("svr_ip") : params.getGroupByLabels());
        // Each series becomes a bar named by its label values joined with commas and valued by its
        // last point; null values are dropped, the rest sorted descending and cut to the limit (5
        // by default). For series ending at 40, null and 70 with limit 1, the result is the single
        // bar of 70.
        return new BarChart(params.getMetrics().get(0), resourceTrends(clusterId, tenantId, params).stream()
                .map(s -> new BarChart.Bar(String.join(",", s.getLabels().values()),
                        s.getValues().get(s.getValues().size() - 1).value()))
                .filter(bar -> bar.value() != null).sorted(Comparator.comparing(BarChart.Bar::value).reversed())
                .limit(params.getLimit() == null ? 5 : params.getLimit()).toList());
    }

    @Override
    public List<String> listSubLevelNames(Long clusterId, Long tenantId, MetricQueryParams params) {
        // The cluster and tenant labels are combined with the request's own filters.
        Map<String, String> filter = filter(clusterId, tenantId, params);
        // Only the first group-by label is used, svr_ip when none is given.
        String label = params.getGroupByLabels().isEmpty() ? "svr_ip" : params.getGroupByLabels().get(0);
        // Gathers every series named in any metric item's expression into a set, fetches their
        // recent samples, groups them by the label under the filter, and returns each group's
        // label value, sorted.
        return ClusterResourceTrendServiceImpl.groups(metricStore.recent(metricItemRepository.findAll().stream()
                .flatMap(item -> MetricExpression.seriesOf(item.getExpr()).stream()).collect(Collectors.toSet())),
                filter, List.of(label)).stream().map(group -> group.get(label)).sorted().toList();
    }

    /** Rows as the tenant's INFORMATION_SCHEMA estimates them. */
    @Override
    public DatabaseTablesCapacityInfo findAllTableStats(Long clusterId, Long tenantId, String database) {
        // Also checks that the tenant is in the cluster, and supplies its name for the error text.
        ObTenantEntity entity = tenant(clusterId, tenantId);
        String tenant = entity.getName();
        ObOperator operator = operatorFactory.createTenantObOperator(entity);
        // Schema names are compared case-insensitively; a missing database raises a not-found
        // error before the table query.
        ExceptionUtils.notFound(!operator.query("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE "
                + "LOWER(SCHEMA_NAME) = LOWER(?)", String.class, database).isEmpty(), ErrorCodes.COMMON_NOT_FOUND,
                "database " + database + " of tenant " + tenant);
        // Base tables only, with the estimate aliased ROW_COUNT, largest first and then by name.
        List<TableCapacity> tables = operator.query("SELECT TABLE_NAME, ROW_COUNT_ESTIMATE ROW_COUNT FROM "
                + "INFORMATION_SCHEMA.TABLES WHERE LOWER(TABLE_SCHEMA) = LOWER(?) AND TABLE_TYPE = 'BASE TABLE' "
                + "ORDER BY ROW_COUNT DESC, TABLE_NAME", TableCapacity.class, database);
        // The total is the sum of the estimates, so tables of 10 and 32 rows give 42.
        return new DatabaseTablesCapacityInfo(database, tables.stream().mapToLong(TableCapacity::getRowCount).sum(),
                tables);
    }

    private Map<String, String> filter(Long clusterId, Long tenantId, MetricQueryParams params) {
        return ClusterResourceTrendServiceImpl.filter(params, Map.of("cluster", cluster(clusterId), "tenant",
                tenant(clusterId, tenantId).getName()));
    }

    private String cluster(Long clusterId) {
        // The cluster's name is what the cluster label is matched against.
        return clusterDaoManager.nullSafeGetCluster(clusterId).getName();
    }

    private ObTenantEntity tenant(Long clusterId, Long tenantId) {
        // A tenant record of another cluster is treated exactly like a missing one.
        return tenantRepository.findById(tenantId).filter(t -> t.getObClusterId().equals(clusterId))
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "tenant " + tenantId
                        + " of cluster " + clusterId));
    }
}
