/*
 * Reads the cluster's units with one SQL query over a root connection and attaches the metadb
 * tenant id to each unit. Server views combine the metadb server list, each host's CPU and memory,
 * and the sums of the units placed on each server. Migrate destinations are computed from those
 * views. migrateUnit computes them again before it issues ALTER SYSTEM, and cancelMigrateUnit
 * first checks that the unit is migrating. No results are cached: each public method reads the
 * units from the cluster again.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.UnitMigrateDestination;
import com.veldevel.ocp.obops.cluster.param.ListUnitParam;
import com.veldevel.ocp.obops.cluster.param.MigrateUnitParam;
import com.veldevel.ocp.obops.resource.model.ClusterUnitViewOfUnit;
import com.veldevel.ocp.obops.resource.model.UnitInfo;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The resource units of a managed cluster, read from the cluster, and their moves between the servers of a zone. */
@Service
public class ClusterUnitServiceImpl {

    /**
     * The LEFT JOIN keeps units whose tenant has no DBA_OB_TENANTS row; for those units
     * TENANT_NAME is null. The aliases rename the columns to the names the query result is read
     * into as UnitInfo.
     */
    private static final String UNITS = "SELECT UNIT_ID AS OB_UNIT_ID, u.TENANT_ID AS OB_TENANT_ID, TENANT_NAME, "
            + "p.NAME AS RESOURCE_POOL_NAME, c.NAME AS UNIT_CONFIG_NAME, ZONE AS ZONE_NAME, SVR_IP AS SERVER_IP, "
            + "SVR_PORT AS SERVER_PORT, MIGRATE_FROM_SVR_IP AS MIGRATE_FROM_SERVER_IP, MIGRATE_FROM_SVR_PORT AS "
            + "MIGRATE_FROM_SERVER_PORT, u.STATUS, MAX_CPU, MEMORY_SIZE, LOG_DISK_SIZE FROM DBA_OB_UNITS u JOIN "
            + "DBA_OB_RESOURCE_POOLS p ON p.RESOURCE_POOL_ID = u.RESOURCE_POOL_ID JOIN DBA_OB_UNIT_CONFIGS c ON "
            + "c.UNIT_CONFIG_ID = p.UNIT_CONFIG_ID LEFT JOIN DBA_OB_TENANTS t ON t.TENANT_ID = u.TENANT_ID "
            + "ORDER BY UNIT_ID";

    @Autowired
    private SystemRootObOperatorFactory obOperatorFactory;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private HostRepository hostRepository;

    /** The cluster's units (DBA_OB_UNITS with pool, config and tenant) that match the filters. */
    public List<UnitInfo> listUnitInfo(Long clusterId, ListUnitParam param) {
        // This maps the cluster-side tenant id to the metadb id. Collectors.toMap throws
        // IllegalStateException if two metadb tenants share one cluster tenant id.
        Map<Long, Long> tenantIds = tenantRepository.findByObClusterId(clusterId).stream()
                .collect(Collectors.toMap(ObTenantEntity::getObTenantId, ObTenantEntity::getId));
        List<UnitInfo> units = obOperatorFactory.createObOperator(clusterId).query(UNITS, UnitInfo.class);
        // A unit whose tenant is not in the metadb gets a null tenantId, so any non-null tenantId
        // filter leaves it out.
        units.forEach(unit -> unit.setTenantId(tenantIds.get(unit.getObTenantId())));
        // A null filter field matches every unit. A null obUnitIdList also matches all units, but
        // an empty list matches none.
        return units.stream().filter(unit -> matches(param.getTenantId(), unit.getTenantId())
                && matches(param.getServerIp(), unit.getServerIp())
                && matches(param.getServerPort(), unit.getServerPort())
                && (param.getObUnitIdList() == null || param.getObUnitIdList().contains(unit.getObUnitId()))).toList();
    }

    public UnitInfo getUnitInfo(Long clusterId, Long obUnitId) {
        // An empty ListUnitParam puts no filter on the list. The unit is then picked by id, or
        // NotFoundException is thrown.
        return unit(listUnitInfo(clusterId, ListUnitParam.builder().build()), obUnitId);
    }

    /** The unit, with the server at serverIp (its own, or the one it migrates from) and that server's usage. */
    public ClusterUnitViewOfUnit getUnitStats(Long clusterId, Long obUnitId, String serverIp) {
        List<UnitInfo> units = listUnitInfo(clusterId, ListUnitParam.builder().build());
        // Servers are matched by IP only, so if several servers share an IP the first one in
        // listServers order is returned. Its usage counts every unit of the cluster.
        ClusterUnitViewOfUnit view = listServers(clusterId, units).stream()
                .filter(server -> server.getServerIp().equals(serverIp)).findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "server " + serverIp));
        view.setUnit(unit(units, obUnitId));
        return view;
    }

    /** The servers of the unit's zone that hold no unit of its tenant and have its CPU and memory free. */
    public UnitMigrateDestination getMigrateDestinations(Long clusterId, Long obUnitId) {
        List<UnitInfo> units = listUnitInfo(clusterId, ListUnitParam.builder().build());
        UnitInfo unit = unit(units, obUnitId);
        UnitMigrateDestination destination = new UnitMigrateDestination();
        destination.setObUnitId(obUnitId);
        // A server qualifies only if it is in the same zone, holds no unit of the same tenant, and
        // its free CPU and memory cover the unit's. The unit's current server holds the unit
        // itself, so it never qualifies. For example, 16 cores with 12 assigned leave 4 free: a
        // unit with MAX_CPU 4 fits, but one with 4.5 does not. A server whose host is unknown has
        // capacity 0, so it only fits a unit that asks for nothing.
        destination.setServers(listServers(clusterId, units).stream()
                .filter(server -> server.getZoneName().equals(unit.getZoneName())
                        && units.stream().noneMatch(other -> other.getObTenantId().equals(unit.getObTenantId())
                                && on(other, server))
                        && server.getCpuCapacity() - server.getCpuAssigned() >= unit.getMaxCpu()
                        && server.getMemoryCapacity() - server.getMemoryAssigned() >= unit.getMemorySize())
                .toList());
        return destination;
    }

    /** Starts moving the unit to one of its migrate destinations; another server is refused. */
    public void migrateUnit(Long clusterId, MigrateUnitParam param) {
        // The same ip:port string is used both for the destination check and as the statement's
        // DESTINATION value.
        String server = param.getServerIp() + ":" + param.getServerPort();
        // Destinations are computed again from current cluster data, so a server that no longer
        // meets the rules is refused before any statement runs.
        ExceptionUtils.illegalArgs(getMigrateDestinations(clusterId, param.getObUnitId()).getServers().stream()
                .anyMatch(s -> (s.getServerIp() + ":" + s.getServerPort()).equals(server)),
                "server " + server + " is not a migrate destination of unit " + param.getObUnitId());
        obOperatorFactory.createObOperator(clusterId).execute("ALTER SYSTEM MIGRATE UNIT = ? DESTINATION = ?",
                param.getObUnitId(), server);
    }

    /** Moves a migrating unit back to the server it came from. */
    public void cancelMigrateUnit(Long clusterId, Long obUnitId) {
        // A non-null migrate-from IP is what marks a unit as migrating. Otherwise the request is
        // refused as an illegal argument.
        ExceptionUtils.illegalArgs(getUnitInfo(clusterId, obUnitId).getMigrateFromServerIp() != null,
                "unit " + obUnitId + " is not migrating");
        obOperatorFactory.createObOperator(clusterId).execute("ALTER SYSTEM CANCEL MIGRATE UNIT ?", obUnitId);
    }

    /** The cluster's servers: their hosts' CPU cores and memory (0 if unknown) and the given units' share on each. */
    public List<ClusterUnitViewOfUnit> listServers(Long clusterId, List<UnitInfo> units) {
        // Each server costs one host lookup when it has a host id.
        return clusterDaoManager.listServers(clusterId).stream().map(server -> {
            Optional<HostEntity> host = Optional.ofNullable(server.getHostId()).flatMap(hostRepository::findById);
            ClusterUnitViewOfUnit view = new ClusterUnitViewOfUnit();
            view.setServerIp(server.getIp());
            view.setServerPort(server.getPort());
            view.setZoneName(server.getZoneName());
            // Capacity falls back to 0 when the server has no host id or the host row is missing.
            view.setCpuCapacity(host.map(HostEntity::getCpuCount).map(Integer::doubleValue).orElse(0D));
            view.setMemoryCapacity(host.map(HostEntity::getMemoryBytes).orElse(0L));
            // Only a unit's current server and port count toward the sums; the server it migrates
            // from gets nothing. For example, units with MAX_CPU 2 and 4 on the same ip:port give
            // cpuAssigned 6.
            view.setCpuAssigned(units.stream().filter(unit -> on(unit, view)).mapToDouble(UnitInfo::getMaxCpu).sum());
            view.setMemoryAssigned(units.stream().filter(unit -> on(unit, view)).mapToLong(UnitInfo::getMemorySize)
                    .sum());
            return view;
        }).toList();
    }

    private static boolean on(UnitInfo unit, ClusterUnitViewOfUnit server) {
        return unit.getServerIp().equals(server.getServerIp()) && unit.getServerPort().equals(server.getServerPort());
    }

    private static UnitInfo unit(List<UnitInfo> units, Long obUnitId) {
        return units.stream().filter(unit -> unit.getObUnitId().equals(obUnitId)).findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "unit " + obUnitId));
    }

    /**
     * A null filter matches any value. Otherwise equals() must hold, so the filter and the value
     * need the same boxed type.
     */
    private static boolean matches(Object filter, Object value) {
        return filter == null || filter.equals(value);
    }
}
