/*
 * Each sync reads live rows through the cluster's root operator and reconciles one metadb table.
 * Recorded rows are keyed by zone name, by ip:port or by tenant id, and each live row updates its
 * match or creates a new row. Recorded rows left unmatched are deleted, except servers and tenants
 * still CREATING. syncCluster reads the servers first, so an unreachable cluster fails before any
 * table changes, then syncs zones, servers and tenants in that order. Last, it saves the version,
 * root servers and status on the cluster row.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObZoneRepository;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ClusterOperator.ServerRow;
import com.veldevel.ocp.obsdk.operator.ClusterOperator.TenantRow;
import com.veldevel.ocp.obsdk.operator.ClusterOperator.ZoneRow;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.stereotype.Service;

/** Makes the metadb rows match the cluster's zones, servers, tenants and version; sets RUNNING/UNAVAILABLE. */
@Slf4j
@Service
@RequiredArgsConstructor
public class ClusterSyncServiceImpl implements ClusterSyncService {

    private final ClusterDaoManager clusterDaoManager;
    private final ObClusterRepository clusterRepository;
    private final ObZoneRepository zoneRepository;
    private final ObServerRepository serverRepository;
    private final ObTenantRepository tenantRepository;
    private final HostRepository hostRepository;
    private final SystemRootObOperatorFactory operatorFactory;

    /** Without force, a cluster that a task is changing is left alone. */
    @Override
    public void syncCluster(Long id, boolean force) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        // A cluster with no status is synced as if it were idle.
        if (!force && cluster.getStatus() != null && cluster.getStatus().isOperation()) {
            log.info("Cluster {} is {}, not synced", cluster.getName(), cluster.getStatus());
            return;
        }
        ClusterOperator operator = operatorFactory.createObOperator(id).cluster();
        List<ServerRow> servers;
        // This is the first remote call; if the cluster cannot be reached, nothing is written
        // except the status.
        try {
            servers = operator.listServers();
        } catch (RuntimeException e) {
            // Only RUNNING is demoted; any other status, such as STOPPED, is left as it was, and
            // the exception still reaches the caller.
            if (cluster.getStatus() == ObClusterStatus.RUNNING) {
                saveStatus(cluster, ObClusterStatus.UNAVAILABLE);
            }
            throw e;
        }
        syncZones(id, operator.listZones());
        syncServers(id, servers);
        syncTenants(id, operator.listTenants());
        // The version comes from the min_observer_version parameter, not from the servers' build
        // versions.
        cluster.setObVersion(operator.getParameter("min_observer_version"));
        // Servers marked "YES" are joined as "ip:port" with ";", e.g. "h1:2882;h2:2882"; with none
        // it is an empty string.
        cluster.setRootServers(servers.stream().filter(s -> "YES".equals(s.getWithRootserver()))
                .map(s -> s.getSvrIp() + ":" + s.getSvrPort()).collect(Collectors.joining(";")));
        // A cluster read successfully comes back from UNAVAILABLE to RUNNING and other statuses
        // are kept, but this save always stores the new version and root servers.
        saveStatus(cluster, cluster.getStatus() == ObClusterStatus.UNAVAILABLE ? ObClusterStatus.RUNNING
                : cluster.getStatus());
    }

    @Override
    public void syncTenants(Long id) {
        // Unlike syncCluster, it checks neither the cluster's record nor its status and goes
        // straight to the tenant table.
        syncTenants(id, operatorFactory.createObOperator(id).cluster().listTenants());
    }

    private static OffsetDateTime offset(LocalDateTime time) {
        // The cluster's times are read as local times in the JVM's default zone.
        return time == null ? null : time.atZone(ZoneId.systemDefault()).toOffsetDateTime();
    }

    private void saveStatus(ObClusterEntity cluster, ObClusterStatus status) {
        cluster.setStatus(status);
        cluster.setUpdateTime(OffsetDateTime.now());
        clusterRepository.save(cluster);
    }

    private void syncZones(Long id, List<ZoneRow> rows) {
        Map<String, ObZoneEntity> recorded = clusterDaoManager.listZones(id).stream()
                .collect(Collectors.toMap(ObZoneEntity::getName, Function.identity()));
        for (ZoneRow row : rows) {
            // Removing each match leaves only the zones the cluster no longer reports, and those
            // are deleted after the loop.
            ObZoneEntity zone = recorded.remove(row.getZone());
            if (zone == null) {
                zone = new ObZoneEntity();
                zone.setObClusterId(id);
                zone.setName(row.getZone());
            }
            zone.setIdcName(row.getIdc());
            zone.setRegionName(row.getRegion());
            zone.setStatus(row.getStatus());
            zoneRepository.save(zone);
        }
        zoneRepository.deleteAll(recorded.values());
    }

    /** A new server's host is that of its address; an INACTIVE server stays STOPPED, else is UNAVAILABLE. */
    private void syncServers(Long id, List<ServerRow> rows) {
        Map<String, ObServerEntity> recorded = clusterDaoManager.listServers(id).stream()
                .collect(Collectors.toMap(s -> s.getIp() + ":" + s.getPort(), Function.identity()));
        // Hosts are matched by inner IP, and when two share an IP the first is kept. The host id
        // is set only on new servers, so existing servers keep theirs.
        Map<String, Long> hostIds = hostRepository.findByInnerIpAddressIn(rows.stream().map(ServerRow::getSvrIp)
                .toList()).stream().collect(Collectors.toMap(HostEntity::getInnerIpAddress, HostEntity::getId,
                (a, b) -> a));
        for (ServerRow row : rows) {
            ObServerEntity server = recorded.remove(row.getSvrIp() + ":" + row.getSvrPort());
            if (server == null) {
                server = new ObServerEntity();
                server.setObClusterId(id);
                server.setIp(row.getSvrIp());
                server.setPort(row.getSvrPort());
                server.setHostId(hostIds.get(row.getSvrIp()));
            }
            server.setZoneName(row.getZone());
            server.setSqlPort(row.getSqlPort());
            server.setVersion(row.getBuildVersion());
            server.setWithRootserver("YES".equals(row.getWithRootserver()));
            // "ACTIVE" gives RUNNING. Otherwise a recorded STOPPED is kept, and anything else
            // becomes UNAVAILABLE, including a new server that has no status yet.
            server.setStatus("ACTIVE".equals(row.getStatus()) ? ObServerStatus.RUNNING
                    : server.getStatus() == ObServerStatus.STOPPED ? ObServerStatus.STOPPED
                    : ObServerStatus.UNAVAILABLE);
            // Overwritten on every sync, and null when the row has no start time.
            server.setStartTime(offset(row.getStartServiceTime()));
            serverRepository.save(server);
        }
        serverRepository.deleteAll(recorded.values().stream().filter(s -> s.getStatus() != ObServerStatus.CREATING)
                .toList());
    }

    /**
     * Tenants by id, META ones left out; rows a task is creating stay until the cluster shows them. One sync at a
     * time, so that two do not record the same new tenant.
     */
    private synchronized void syncTenants(Long id, List<TenantRow> rows) {
        Map<Long, ObTenantEntity> recorded = tenantRepository.findByObClusterId(id).stream()
                .collect(Collectors.toMap(ObTenantEntity::getObTenantId, Function.identity(), (a, b) -> a));
        for (TenantRow row : rows) {
            // META tenants are neither created nor updated.
            if ("META".equals(row.getTenantType())) {
                continue;
            }
            ObTenantEntity tenant = recorded.remove(row.getTenantId());
            if (tenant == null) {
                tenant = new ObTenantEntity();
                tenant.setObClusterId(id);
                tenant.setObTenantId(row.getTenantId());
                // The creation time is set only once, on insert.
                tenant.setCreateTime(offset(row.getCreateTime()));
            }
            tenant.setName(row.getTenantName());
            // An unknown compatibility mode gives a null mode.
            tenant.setMode(EnumUtils.getEnum(TenantMode.class, row.getCompatibilityMode()));
            // An unknown or missing status falls back to NORMAL.
            tenant.setStatus(EnumUtils.getEnum(TenantStatus.class, row.getStatus(), TenantStatus.NORMAL));
            tenant.setLocked("YES".equals(row.getLocked()));
            tenantRepository.save(tenant);
        }
        tenantRepository.deleteAll(recorded.values().stream().filter(t -> t.getStatus() != TenantStatus.CREATING)
                .toList());
    }
}
