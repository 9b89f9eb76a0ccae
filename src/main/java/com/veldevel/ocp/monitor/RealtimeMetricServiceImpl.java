/*
 * Answers the realtime queries by loading members from the metadb, filtering them in memory by the
 * optional id, status and zone lists, paging the filtered list and only then evaluating the
 * requested metric items for the members on the page. Each member's values come from
 * MetricStore.evaluate with a label filter naming that member: the cluster name with svr_ip or
 * tenant, obproxy_cluster_id with svr_ip and port, or host_ip. items() resolves the
 * comma-separated keys once per request, before any member is evaluated, so one unknown key fails
 * the whole call. Value maps keep the order of the requested keys.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyObLinkRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.util.PageUtils;
import com.veldevel.ocp.monitor.collect.MetricStore;
import com.veldevel.ocp.monitor.model.realtime.AlarmOverview;
import com.veldevel.ocp.monitor.model.realtime.HostMetrics;
import com.veldevel.ocp.monitor.model.realtime.MetricsOverview;
import com.veldevel.ocp.monitor.model.realtime.ObClusterMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObProxyClusterMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObProxyServerMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObServerMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObTenantMetrics;
import com.veldevel.ocp.monitor.model.realtime.UnitMetrics;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.model.ClusterAlarmSummaries;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/** Evaluates the asked metric items on the fresh samples, filtered by the labels naming each member. */
@Service
@RequiredArgsConstructor
public class RealtimeMetricServiceImpl implements RealtimeMetricService {

    private final ClusterDaoManager clusterDaoManager;
    private final ClusterService clusterService;
    private final ObTenantRepository tenantRepository;
    private final HostRepository hostRepository;
    private final MonitorMetricItemRepository metricItemRepository;
    private final MetricStore metricStore;
    /**
     * Used only by queryUnitMetrics, to read the units live from the cluster rather than from the
     * metadb.
     */
    private final SystemRootObOperatorFactory operatorFactory;
    private final ObproxyObLinkRepository linkRepository;
    private final ObproxyClusterRepository proxyClusterRepository;
    private final ObproxyServerRepository proxyServerRepository;

    @Override
    public ObClusterMetrics queryObClusterMetrics(Long id, String metrics) {
        // The cluster name becomes the cluster label that every cluster-scoped series must carry.
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        return new ObClusterMetrics(id, cluster.getName(), cluster.getStatus(),
                evaluate(items(metrics), Map.of("cluster", cluster.getName())));
    }

    @Override
    public Page<ObServerMetrics> queryObServerMetrics(Long id, String metrics, List<Long> serverIdList,
            List<ObServerStatus> statusList, List<String> zoneNameList, Pageable pageable) {
        String cluster = clusterDaoManager.nullSafeGetCluster(id).getName();
        List<MonitorMetricItemEntity> items = items(metrics);
        // Filtering happens before paging, so page totals count only matching servers; Page.map
        // then evaluates the items for the servers of this page alone. Each server is matched by
        // cluster name and svr_ip.
        return PageUtils.page(clusterDaoManager.listServers(id).stream().filter(s -> matches(serverIdList, s.getId())
                && matches(statusList, s.getStatus()) && matches(zoneNameList, s.getZoneName())).toList(), pageable)
                .map(s -> new ObServerMetrics(s.getId(), s.getIp(), s.getPort(), s.getZoneName(), s.getStatus(),
                        evaluate(items, Map.of("cluster", cluster, "svr_ip", s.getIp()))));
    }

    @Override
    public Page<ObProxyClusterMetrics> queryObProxyClusterMetrics(Long id, String metrics,
            List<ObproxyClusterStatus> statusList, Pageable pageable) {
        List<MonitorMetricItemEntity> items = items(metrics);
        // The proxy clusters come from the links of this cluster; each is evaluated with its id as
        // the obproxy_cluster_id label, as a string.
        return PageUtils.page(proxyClusterRepository.findAllById(proxyClusterIds(id)).stream().filter(c -> matches(
                statusList, c.getStatus())).toList(), pageable).map(c -> new ObProxyClusterMetrics(c.getId(),
                        c.getName(), evaluate(items, Map.of("obproxy_cluster_id", c.getId().toString()))));
    }

    @Override
    public Page<ObProxyServerMetrics> queryObProxyServerMetrics(Long id, String metrics, Long obproxyClusterId,
            List<Long> serverIdList, List<ObproxyServerStatus> statusList, Pageable pageable) {
        List<MonitorMetricItemEntity> items = items(metrics);
        // Proxy servers of every linked proxy cluster are read, then kept only if they belong to
        // obproxyClusterId and pass the id and status lists. The labels use the requested cluster
        // id and the server's SQL port as strings, so a sample is matched by proxy cluster,
        // address and port together.
        return PageUtils.page(proxyServers(id).stream().filter(s -> s.getClusterId().equals(obproxyClusterId)
                && matches(serverIdList, s.getId()) && matches(statusList, s.getStatus())).toList(), pageable)
                .map(s -> new ObProxyServerMetrics(s.getId(), s.getIp(), s.getSqlPort(), evaluate(items, Map.of(
                        "obproxy_cluster_id", obproxyClusterId.toString(), "svr_ip", s.getIp(), "port",
                        s.getSqlPort().toString()))));
    }

    @Override
    public Page<ObTenantMetrics> queryObTenantMetrics(Long id, String metrics, List<Long> tenantIdList,
            List<TenantStatus> statusList, Pageable pageable) {
        // Tenants are matched by the cluster name and the tenant's name, not by its id.
        String cluster = clusterDaoManager.nullSafeGetCluster(id).getName();
        List<MonitorMetricItemEntity> items = items(metrics);
        return PageUtils.page(tenantRepository.findByObClusterId(id).stream().filter(t -> matches(tenantIdList,
                t.getId()) && matches(statusList, t.getStatus())).toList(), pageable).map(t -> new ObTenantMetrics(
                        t.getId(), t.getName(), t.getStatus(), evaluate(items, Map.of("cluster", cluster, "tenant",
                                t.getName()))));
    }

    @Override
    public Page<UnitMetrics> queryUnitMetrics(Long id, Long tenantId, List<Long> unitIdList, String metrics,
            Pageable pageable) {
        String cluster = clusterDaoManager.nullSafeGetCluster(id).getName();
        // A tenant that exists but belongs to another cluster is reported the same way as a
        // missing one: NotFoundException with the id in the message.
        ObTenantEntity tenant = tenantRepository.findById(tenantId).filter(t -> id.equals(t.getObClusterId()))
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "tenant " + tenantId));
        List<MonitorMetricItemEntity> items = items(metrics);
        // Units are listed through the cluster's own operator, keyed by the tenant's id inside the
        // cluster (getObTenantId), not by its metadb id. Each unit is evaluated with the cluster,
        // tenant name and unit address labels.
        return PageUtils.page(operatorFactory.createObOperator(id).cluster().listUnits(tenant.getObTenantId()).stream()
                .filter(u -> matches(unitIdList, u.getUnitId())).toList(), pageable)
                .map(u -> new UnitMetrics(u.getUnitId(), u.getSvrIp(), u.getZone(), evaluate(items,
                        Map.of("cluster", cluster, "tenant", tenant.getName(), "svr_ip", u.getSvrIp()))));
    }

    @Override
    public Page<HostMetrics> queryHostMetrics(Long id, String metrics, HostServiceType serviceType,
            List<Long> hostIdList, List<String> zoneNameList, List<HostStatus> statusList, Pageable pageable) {
        // Looks up the cluster first; the entity itself is not kept.
        clusterDaoManager.nullSafeGetCluster(id);
        List<MonitorMetricItemEntity> items = items(metrics);
        // servers and proxies are recorded with their hosts
        List<Long> hostIds = (serviceType == HostServiceType.OB_PROXY ? proxyServers(id).stream()
                .map(ObproxyServerEntity::getHostId) : serviceType != HostServiceType.OB_SERVER ? Stream.<Long>empty()
                : clusterDaoManager.listServers(id).stream().filter(s -> matches(zoneNameList, s.getZoneName()))
                .map(ObServerEntity::getHostId)).filter(Objects::nonNull).distinct().toList();
        // The host ids gathered above depend on serviceType: OB_PROXY takes the hosts of the
        // linked proxy servers with no zone filter, OB_SERVER takes the hosts of servers in the
        // listed zones, and any other type gives no ids and so an empty page. Null host ids are
        // dropped and duplicates kept once, so two servers on one host list it once. Hosts are
        // then matched by host_ip alone.
        return PageUtils.page(hostRepository.findAllById(hostIds).stream().filter(h -> matches(hostIdList, h.getId())
                && matches(statusList, h.getStatus())).toList(), pageable).map(h -> new HostMetrics(h.getId(),
                        h.getInnerIpAddress(), h.getStatus(), evaluate(items, Map.of("host_ip",
                                h.getInnerIpAddress()))));
    }

    @Override
    public MetricsOverview queryMetricOverviews(Long id) {
        // The arguments are, in order: zone count, server count, running server count, tenant
        // count, distinct non-null host count, and the values of all NORMAL items of CLUSTER scope
        // for this cluster.
        String cluster = clusterDaoManager.nullSafeGetCluster(id).getName();
        List<ObServerEntity> servers = clusterDaoManager.listServers(id);
        return new MetricsOverview(clusterDaoManager.listZones(id).size(), servers.size(),
                servers.stream().filter(s -> s.getStatus() == ObServerStatus.RUNNING).count(),
                tenantRepository.countByObClusterId(id),
                servers.stream().map(ObServerEntity::getHostId).filter(Objects::nonNull).distinct().count(),
                evaluate(metricItemRepository.findByScopeInAndMetricType(List.of(MetricScope.CLUSTER),
                        MetricType.NORMAL), Map.of("cluster", cluster)));
    }

    @Override
    public AlarmOverview queryAlarmOverviews(Long id) {
        // Delegates wholly to the cluster service and copies its id, per-level counts and total.
        ClusterAlarmSummaries summaries = clusterService.getClusterAlarmSummaries(id);
        return new AlarmOverview(summaries.getClusterId(), summaries.getCountByLevel(), summaries.getTotalCount());
    }

    /** The metric items of the comma-separated keys; an unknown key is an illegal argument. */
    private List<MonitorMetricItemEntity> items(String metrics) {
        // Keys are trimmed and de-duplicated before lookup, so "cpu, cpu" resolves one item; every
        // key is resolved before returning, and the first unknown key throws. A null string throws
        // NullPointerException from split.
        return Arrays.stream(metrics.split(",")).map(String::trim).distinct().map(key -> metricItemRepository
                .findByMetric(key).orElseThrow(() -> new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                        "unknown metric " + key))).toList();
    }

    /** The proxy clusters linked to the cluster. */
    private List<Long> proxyClusterIds(Long id) {
        clusterDaoManager.nullSafeGetCluster(id);
        // Several links to the same proxy cluster yield its id once; ids are sorted ascending,
        // which fixes the order of proxy clusters and of their servers.
        return linkRepository.findByObClusterId(id).stream().map(ObproxyObLinkEntity::getClusterId).distinct()
                .sorted().toList();
    }

    private List<ObproxyServerEntity> proxyServers(Long id) {
        // Servers are concatenated cluster by cluster in ascending proxy cluster id, each
        // cluster's servers in the repository's id order.
        return proxyClusterIds(id).stream().flatMap(c -> proxyServerRepository.findByClusterIdOrderById(c).stream())
                .toList();
    }

    private Map<String, Double> evaluate(List<MonitorMetricItemEntity> items, Map<String, String> filter) {
        // LinkedHashMap keeps the items' order and accepts the null a store evaluation returns
        // when no fresh sample matches.
        Map<String, Double> values = new LinkedHashMap<>();
        // Each item costs one store evaluation, which reads the monitordb once; a page of n
        // members with k items makes n×k reads.
        items.forEach(item -> values.put(item.getMetric(), metricStore.evaluate(item.getExpr(), filter)));
        return values;
    }

    private static <T> boolean matches(List<T> wanted, T value) {
        // A null or empty list means no filter; otherwise equals decides, e.g. [RUNNING] keeps
        // only running members.
        return wanted == null || wanted.isEmpty() || wanted.contains(value);
    }
}
