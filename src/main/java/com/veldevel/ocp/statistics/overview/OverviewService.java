/*
 * Answers dashboard queries from the metadb repositories and from metric trends. Status and total
 * queries load or count entities per wanted module and leave the fields of unwanted modules null.
 * Cluster and tenant rankings ask the trend service for series from freshSeconds ago onward,
 * grouped by the resource's labels. They map each series' labels back to a metadb entity and keep,
 * per metric, the series with the highest last values. A null or empty module list selects every
 * module.
 */
package com.veldevel.ocp.statistics.overview;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryStringParams;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.common.Beans;
import com.veldevel.ocp.obops.resource.ClusterResourceTrendService;
import com.veldevel.ocp.obops.tenant.TenantServiceImpl;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.statistics.overview.model.OverviewResourceStatistic;
import com.veldevel.ocp.statistics.overview.model.OverviewResources;
import com.veldevel.ocp.statistics.overview.model.OverviewStatus;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The dashboard: the metadb's resources by status and in total, and the clusters and tenants on top of a collected
 * metric over the fresh samples' window. Modules: cluster, tenant, host, obproxy; none asked for means all.
 */
@Service
@RequiredArgsConstructor
public class OverviewService {

    private final ObClusterRepository clusterRepository;
    private final ObServerRepository serverRepository;
    private final ObTenantRepository tenantRepository;
    private final HostRepository hostRepository;
    private final ObproxyClusterRepository obproxyClusterRepository;
    private final ClusterResourceTrendService trendService;
    /**
     * Width of the trend window: with the default 300, series are queried from five minutes before
     * the call.
     */
    @Value("${ocp.monitor.sample.fresh-seconds:300}")
    private long freshSeconds;

    /**
     * Each map key is String.valueOf of the status, so a null status is counted under "null". Keys
     * keep the order in which statuses first appear.
     */
    public OverviewStatus getOverviewStatus(List<String> modules) {
        OverviewStatus status = new OverviewStatus();
        if (wanted(modules, "cluster")) {
            status.setCluster(countBy(clusterRepository.findAll(), ObClusterEntity::getStatus));
        }
        if (wanted(modules, "tenant")) {
            status.setTenant(countBy(tenantRepository.findAll(), ObTenantEntity::getStatus));
        }
        if (wanted(modules, "host")) {
            status.setHost(countBy(hostRepository.findAll(), HostEntity::getStatus));
        }
        if (wanted(modules, "obproxy")) {
            status.setObproxy(countBy(obproxyClusterRepository.findAll(), e -> e.getStatus()));
        }
        return status;
    }

    /**
     * Hosts are loaded in full so their CPUs and memory can be summed, with null counted as 0. For
     * example, hosts with 8, null and 16 CPUs give hostCount 3 and cpuCount 24.
     */
    public OverviewResourceStatistic getOverviewResourceStatistic(List<String> modules) {
        OverviewResourceStatistic statistic = new OverviewResourceStatistic();
        if (wanted(modules, "host")) {
            List<HostEntity> hosts = hostRepository.findAll();
            statistic.setHostCount((long) hosts.size());
            statistic.setCpuCount(hosts.stream().mapToLong(h -> h.getCpuCount() == null ? 0 : h.getCpuCount()).sum());
            statistic.setMemoryBytes(hosts.stream().mapToLong(h -> h.getMemoryBytes() == null ? 0 : h.getMemoryBytes())
                    .sum());
        }
        if (wanted(modules, "cluster")) {
            statistic.setClusterCount(clusterRepository.count());
            statistic.setServerCount(serverRepository.count());
        }
        if (wanted(modules, "tenant")) {
            statistic.setTenantCount(tenantRepository.count());
        }
        return statistic;
    }

    /** Per metric, the limit clusters of the highest values, grouped by the cluster and the groupBy labels. */
    public List<OverviewResources<Cluster>> getOverviewClusterResources(String metrics, String groupBy, String labels,
            Integer limit) {
        // Keyed by cluster name; if two clusters share a name, the first one found is kept.
        Map<String, ObClusterEntity> clusters = clusterRepository.findAll().stream().collect(Collectors.toMap(
                ObClusterEntity::getName, c -> c, (a, b) -> a));
        // "cluster" is put first in the group-by so every series carries the cluster label. A
        // label naming no metadb cluster yields null, and top drops that series.
        return top(metrics, "cluster," + groupBy, labels, limit, l -> clusters.containsKey(l.get("cluster")) ? Beans
                .copy(clusters.get(l.get("cluster")), new Cluster()) : null);
    }

    /** Per metric, the limit tenants of the highest values, grouped by the tenant and the groupBy labels. */
    public List<OverviewResources<Tenant>> getOverviewTenantResources(String metrics, String groupBy, String labels,
            Integer limit) {
        // Cluster name to id, used to turn a series' cluster label into the id that tenants store.
        Map<String, Long> clusterIds = clusterRepository.findAll().stream().collect(Collectors.toMap(
                ObClusterEntity::getName, ObClusterEntity::getId, (a, b) -> a));
        // Tenants keyed as "clusterId/name": tenant t1 in cluster id 5 has the key "5/t1".
        Map<String, ObTenantEntity> tenants = tenantRepository.findAll().stream().collect(Collectors.toMap(
                t -> t.getObClusterId() + "/" + t.getName(), t -> t, (a, b) -> a));
        return top(metrics, "cluster,tenant," + groupBy, labels, limit, l -> {
            // Goes from the cluster label to its id, then to the "id/tenant" key. When no tenant
            // matches, null is returned and top drops the series.
            ObTenantEntity tenant = tenants.get(clusterIds.get(l.get("cluster")) + "/" + l.get("tenant"));
            return tenant == null ? null : TenantServiceImpl.toModel(tenant);
        });
    }

    private <T> List<OverviewResources<T>> top(String metrics, String groupBy, String labels, Integer limit,
            Function<Map<String, String>, T> resourceOf) {
        // A limit of zero or less is rejected before any query runs.
        ExceptionUtils.illegalArgs(limit > 0, "limit must be positive");
        // Only a start time is set, now minus freshSeconds. The metric, group-by and label strings
        // are passed in as query-string params.
        MetricQueryParams params = MetricQueryParams.builder().startTime(OffsetDateTime.now().minusSeconds(
                freshSeconds)).build().fromQueryStringParams(MetricQueryStringParams.builder().metricsStr(metrics)
                        .groupByLabelsStr(groupBy).labelsStr(labels).build());
        List<OverviewResources<T>> top = new ArrayList<>();
        // Series are grouped by metric in first-seen order. Each series takes the value of its
        // last sample, or null if it has none. Series with no resource or no value are dropped,
        // and the rest are sorted by value, highest first. The first limit of each metric are
        // appended, so the result is one flat list of per-metric blocks. For example, with limit
        // 2, values 0.9, 0.5 and 0.7 keep 0.9 and 0.7.
        trendService.trends(params, Map.of()).stream().collect(Collectors.groupingBy(SeriesMetricValues::getMetric,
                LinkedHashMap::new, Collectors.toList())).forEach((metric, series) -> series.stream().map(s ->
                        new OverviewResources<>(resourceOf.apply(s.getLabels()), metric, s.getLabels(), s.getValues()
                                .isEmpty() ? null : s.getValues().get(s.getValues().size() - 1).value()))
                .filter(r -> r.getResource() != null && r.getValue() != null)
                .sorted(Comparator.comparing(OverviewResources<T>::getValue).reversed()).limit(limit)
                .forEach(top::add));
        return top;
    }

    private static boolean wanted(List<String> modules, String module) {
        // A module counts as asked for when the list is null, empty or contains its exact name.
        return modules == null || modules.isEmpty() || modules.contains(module);
    }

    private static <E> Map<String, Long> countBy(List<E> entities, Function<E, Object> status) {
        return entities.stream().collect(Collectors.groupingBy(e -> String.valueOf(status.apply(e)), LinkedHashMap::new,
                Collectors.counting()));
    }
}
