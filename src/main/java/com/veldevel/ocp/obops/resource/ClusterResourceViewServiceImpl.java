/*
 * Builds the unit view and the replica view of a cluster from the stat service's server stats and
 * unit list. Both views use units, which filters by tenant name, and where, which tests a zone and
 * an "ip:port" server key against the other three lists. In every filter a null or empty list lets
 * every value through. The unit view also attaches each server's units and flags the resources
 * whose assigned percent reaches the cluster's thresholds.
 */
package com.veldevel.ocp.obops.resource;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.ocp.core.metadb.repo.compute.HostTypeRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.internal.resource.ClusterResourceStatServiceImpl;
import com.veldevel.ocp.obops.resource.model.ClusterReplicaView;
import com.veldevel.ocp.obops.resource.model.ClusterResourceSettings;
import com.veldevel.ocp.obops.resource.model.ClusterUnitView;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiPredicate;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Regions come from the cluster's zones, host types from the hosts the metadb records for its servers. */
@Service
@RequiredArgsConstructor
public class ClusterResourceViewServiceImpl implements ClusterResourceViewService {

    private final ClusterResourceStatServiceImpl statService;
    private final ClusterResourceService resourceService;
    private final SystemRootObOperatorFactory operatorFactory;
    private final ClusterDaoManager clusterDaoManager;
    private final HostRepository hostRepository;
    private final HostTypeRepository hostTypeRepository;

    @Override
    public ClusterUnitView getClusterUnitView(Long clusterId, List<String> tenantList, List<String> hostTypeList,
            List<String> regionList, List<String> zoneList) {
        ClusterResourceSettings settings = resourceService.getClusterResourceSettings(clusterId);
        // where is built once per call, so the live zone listing and the host lookups run once
        // rather than per server.
        BiPredicate<String, String> where = where(clusterId, hostTypeList, regionList, zoneList);
        List<ClusterUnitView.Unit> units = units(clusterId, tenantList);
        List<ClusterUnitView.Server> servers = new ArrayList<>();
        for (ServerResourceStats stats : statService.serverStatsByCluster(clusterId)) {
            ClusterUnitView.Server server = copy(stats, new ClusterUnitView.Server());
            // Units are matched to the server by equal ip and port, compared as objects.
            server.setUnits(units.stream().filter(u -> u.getIp().equals(stats.getIp())
                    && u.getPort().equals(stats.getPort())).toList());
            List<String> over = new ArrayList<>();
            // A percent equal to the threshold is flagged because the test is >=. For example, CPU
            // at 80.0 against a threshold of 80 adds "CPU".
            addIfOver(over, "CPU", stats.getCpuCoreAssignedPercent(), settings.getCpuUsageThreshold());
            addIfOver(over, "MEMORY", stats.getMemoryAssignedPercent(), settings.getMemoryUsageThreshold());
            addIfOver(over, "DISK", stats.getDiskAssignedPercent(), settings.getDiskUsageThreshold());
            server.setOverThresholds(over);
            // The flags are computed for every server, but a server is listed only when its zone,
            // region and host type pass. When a tenant filter is given, it must also hold at least
            // one unit of those tenants.
            if (where.test(stats.getZone(), stats.getIp() + ":" + stats.getPort())
                    && (tenantList == null || tenantList.isEmpty() || !server.getUnits().isEmpty())) {
                servers.add(server);
            }
        }
        return new ClusterUnitView(clusterId, servers);
    }

    @Override
    public ClusterReplicaView getClusterReplicaView(Long clusterId, List<String> tenantList,
            List<String> hostTypeList, List<String> regionList, List<String> zoneList) {
        BiPredicate<String, String> where = where(clusterId, hostTypeList, regionList, zoneList);
        // The LinkedHashMap keeps tenants in the order their first unit appears, and each tenant's
        // TreeMap sorts its zones by name.
        Map<Long, ClusterReplicaView.Tenant> tenants = new LinkedHashMap<>();
        for (ClusterUnitView.Unit unit : units(clusterId, tenantList)) {
            // The "ip:port" key has the same form as the keys of where's host-type map.
            if (where.test(unit.getZone(), unit.getIp() + ":" + unit.getPort())) {
                // A tenant's name is taken from the first of its units to pass the filters.
                tenants.computeIfAbsent(unit.getObTenantId(), id -> new ClusterReplicaView.Tenant(id,
                        unit.getTenantName(), new TreeMap<>())).getUnitsByZone()
                        .computeIfAbsent(unit.getZone(), zone -> new ArrayList<>()).add(unit);
            }
        }
        return new ClusterReplicaView(clusterId, new ArrayList<>(tenants.values()));
    }

    private List<ClusterUnitView.Unit> units(Long clusterId, List<String> tenantList) {
        return statService.listUnits(clusterId).stream().filter(u -> matches(tenantList, u.getTenantName()))
                .toList();
    }

    /** Whether a zone and a server pass the host type, region and zone filters. */
    private BiPredicate<String, String> where(Long clusterId, List<String> hostTypeList, List<String> regionList,
            List<String> zoneList) {
        Map<String, String> regions = new HashMap<>();
        // A zone the live cluster does not report has no region. It then passes only when the
        // region list is null or empty.
        operatorFactory.createObOperator(clusterId).cluster().listZones()
                .forEach(z -> regions.put(z.getZone(), z.getRegion()));
        Map<String, String> hostTypes = new HashMap<>();
        // A server with no host id, or whose host or host-type row is missing, gets no host type
        // and passes only when the host-type list is null or empty.
        clusterDaoManager.listServers(clusterId).forEach(s -> Optional.ofNullable(s.getHostId())
                .flatMap(hostRepository::findById).map(HostEntity::getTypeId).flatMap(hostTypeRepository::findById)
                .ifPresent(type -> hostTypes.put(s.getIp() + ":" + s.getPort(), type.getName())));
        return (zone, server) -> matches(zoneList, zone) && matches(regionList, regions.get(zone))
                && matches(hostTypeList, hostTypes.get(server));
    }

    private static void addIfOver(List<String> over, String resource, Double percent, Integer threshold) {
        // A null percent is never flagged.
        if (percent != null && percent >= threshold) {
            over.add(resource);
        }
    }

    private static boolean matches(List<String> values, String value) {
        // A null or empty list means no filter; otherwise the value must be in the list, and a
        // null value matches only a list that holds null.
        return values == null || values.isEmpty() || values.contains(value);
    }
}
