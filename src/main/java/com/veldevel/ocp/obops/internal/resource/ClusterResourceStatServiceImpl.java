/*
 * Computes resource figures for managed clusters by querying each cluster's sys tenant through a
 * root operator and combining the rows with metadb records. Server rows from SERVERS feed the
 * cluster totals, since totals adds each row into the stats object. The same rows supply the
 * capacity that the per-tenant unit sums from TENANTS are set against. allClustersResourceStats
 * covers every cluster, falling back to name-only figures where a cluster is not RUNNING or its
 * read throws OcpException. It then sorts and pages the list in memory.
 */
package com.veldevel.ocp.obops.internal.resource;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.resource.model.CapacityUsageStats;
import com.veldevel.ocp.obops.resource.model.ClusterResourceStats;
import com.veldevel.ocp.obops.resource.model.ClusterServerResourceStats;
import com.veldevel.ocp.obops.resource.model.ClusterUnitView;
import com.veldevel.ocp.obops.resource.model.ResourceStats;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import com.veldevel.ocp.obops.resource.model.TenantResourceStats;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/** Resource statistics from a cluster's sys tenant: servers' capacity and assignment (GV$OB_SERVERS) and units. */
@Slf4j
@Service
@RequiredArgsConstructor
public class ClusterResourceStatServiceImpl {

    /**
     * The aliases are the column names the rows are read under into ServerResourceStats. The disk
     * figures are the log disk's. Ordered by zone and then address, so the list is stable between
     * calls.
     */
    private static final String SERVERS = "SELECT SVR_IP IP, SVR_PORT PORT, ZONE, CPU_CAPACITY CPU_CORE_TOTAL, "
            + "CPU_ASSIGNED CPU_CORE_ASSIGNED, MEM_CAPACITY MEMORY_TOTAL_BYTES, MEM_ASSIGNED MEMORY_ASSIGNED_BYTES, "
            + "LOG_DISK_CAPACITY DISK_TOTAL_BYTES, LOG_DISK_ASSIGNED DISK_ASSIGNED_BYTES FROM GV$OB_SERVERS "
            + "ORDER BY ZONE, SVR_IP, SVR_PORT";
    /**
     * Joins shared by UNITS and TENANTS: each unit with its tenant, its pool and the pool's unit
     * config, whose sizes stand for the unit's resources. Inner joins drop a unit that lacks any
     * of these.
     */
    private static final String FROM_UNITS = " FROM DBA_OB_UNITS u JOIN DBA_OB_TENANTS t ON t.TENANT_ID = "
            + "u.TENANT_ID JOIN DBA_OB_RESOURCE_POOLS p ON p.RESOURCE_POOL_ID = u.RESOURCE_POOL_ID JOIN "
            + "DBA_OB_UNIT_CONFIGS c ON c.UNIT_CONFIG_ID = p.UNIT_CONFIG_ID";
    /**
     * One row per unit, carrying its config's CPU range, memory size and log disk size, in unit id
     * order.
     */
    private static final String UNITS = "SELECT u.UNIT_ID, t.TENANT_ID OB_TENANT_ID, t.TENANT_NAME, u.ZONE, "
            + "u.SVR_IP IP, u.SVR_PORT PORT, u.STATUS, c.NAME UNIT_CONFIG_NAME, c.MIN_CPU, c.MAX_CPU, c.MEMORY_SIZE "
            + "MEMORY_SIZE_BYTES, c.LOG_DISK_SIZE LOG_DISK_SIZE_BYTES" + FROM_UNITS + " ORDER BY u.UNIT_ID";
    /**
     * Sums each tenant's units over the config's minimum CPU, memory and log disk. Tenants with no
     * units have no row. Sorted by largest memory first, with tenant id breaking ties.
     */
    private static final String TENANTS = "SELECT t.TENANT_ID OB_TENANT_ID, t.TENANT_NAME, COUNT(*) UNIT_COUNT, "
            + "SUM(c.MIN_CPU) CPU_CORE_ASSIGNED, SUM(c.MEMORY_SIZE) MEMORY_ASSIGNED_BYTES, SUM(c.LOG_DISK_SIZE) "
            + "DISK_ASSIGNED_BYTES" + FROM_UNITS + " GROUP BY t.TENANT_ID, t.TENANT_NAME ORDER BY "
            + "MEMORY_ASSIGNED_BYTES DESC, t.TENANT_ID";

    private final ClusterDaoManager clusterDaoManager;
    private final ObTenantRepository tenantRepository;
    private final SystemRootObOperatorFactory operatorFactory;

    /**
     * Totals over all of the cluster's servers, without the server list itself.
     */
    public ClusterResourceStats clusterStats(Long id) {
        return totals(id, new ClusterResourceStats(), serverStatsByCluster(id));
    }

    /**
     * Each call runs the query again; this class keeps no cache.
     */
    public List<ServerResourceStats> serverStatsByCluster(Long id) {
        return operatorFactory.createObOperator(id).query(SERVERS, ServerResourceStats.class);
    }

    /**
     * Reads the servers once and uses that list for both the totals and the returned list, so the
     * two agree.
     */
    public ClusterServerResourceStats clusterServerStats(Long id) {
        List<ServerResourceStats> servers = serverStatsByCluster(id);
        ClusterServerResourceStats stats = totals(id, new ClusterServerResourceStats(), servers);
        stats.setServers(servers);
        return stats;
    }

    /**
     * The stats object collects the cluster totals while tenants() builds the tenant rows, so it
     * ends up holding both.
     */
    public CapacityUsageStats capacityUsageStatsByTenants(Long id) {
        CapacityUsageStats stats = new CapacityUsageStats();
        stats.setClusterId(id);
        stats.setTenants(tenants(id, stats));
        return stats;
    }

    /**
     * Same tenant rows, but the cluster totals collected in the throwaway ResourceStats serve only
     * to fill each tenant's totals.
     */
    public List<TenantResourceStats> resourceByTenants(Long id) {
        return tenants(id, new ResourceStats());
    }

    /** Every cluster's stats (only its names while it is not running or does not answer), sorted and paged. */
    public Page<ClusterResourceStats> allClustersResourceStats(Pageable pageable) {
        // Every cluster is read before sorting and paging, one query per RUNNING cluster, so the
        // work grows with the number of clusters rather than the page size.
        List<ClusterResourceStats> all = clusterDaoManager.allCluster().stream().map(this::statsOrNames)
                .sorted(comparator(pageable.getSort())).toList();
        // The offset is clamped to the list size. For example, 12 clusters with offset 20 and size
        // 10 give from 12, an empty page and a total of 12.
        int from = (int) Math.min(pageable.getOffset(), all.size());
        return new PageImpl<>(all.subList(from, Math.min(from + pageable.getPageSize(), all.size())), pageable,
                all.size());
    }

    public List<ClusterUnitView.Unit> listUnits(Long id) {
        return operatorFactory.createObOperator(id).query(UNITS, ClusterUnitView.Unit.class);
    }

    /**
     * Sets the name, the server count and the tenant count. The tenant count comes from the
     * metadb, not from the cluster. Each server row is then added into the stats. With an empty
     * list only those fields are set, which is the name-only case statsOrNames falls back to.
     */
    private <T extends ClusterResourceStats> T totals(Long id, T stats, List<ServerResourceStats> servers) {
        stats.setClusterId(id);
        stats.setClusterName(clusterDaoManager.nullSafeGetCluster(id).getName());
        stats.setServerCount(servers.size());
        stats.setTenantCount((int) tenantRepository.countByObClusterId(id));
        servers.forEach(stats::add);
        return stats;
    }

    /** Each tenant's units summed against the cluster's capacity, which is added to the given totals. */
    private List<TenantResourceStats> tenants(Long id, ResourceStats cluster) {
        // Capacity is added into the caller's object first, so the totals copied onto every tenant
        // below are complete.
        serverStatsByCluster(id).forEach(cluster::add);
        // Maps the cluster's own tenant id to the metadb id. toMap throws IllegalStateException if
        // two metadb tenants of the cluster share an ob tenant id.
        Map<Long, Long> ids = tenantRepository.findByObClusterId(id).stream()
                .collect(Collectors.toMap(ObTenantEntity::getObTenantId, ObTenantEntity::getId));
        List<TenantResourceStats> tenants = operatorFactory.createObOperator(id).query(TENANTS,
                TenantResourceStats.class);
        tenants.forEach(tenant -> {
            // A tenant unknown to the metadb gets a null tenantId but stays in the list.
            tenant.setTenantId(ids.get(tenant.getObTenantId()));
            // Every tenant carries the same cluster-wide totals, so its assigned sums can be read
            // as shares of them.
            tenant.setCpuCoreTotal(cluster.getCpuCoreTotal());
            tenant.setMemoryTotalBytes(cluster.getMemoryTotalBytes());
            tenant.setDiskTotalBytes(cluster.getDiskTotalBytes());
        });
        return tenants;
    }

    /**
     * A cluster that is not RUNNING, or whose read throws OcpException, gets name-only figures.
     * Any other exception propagates and fails the whole listing.
     */
    private ClusterResourceStats statsOrNames(ObClusterEntity cluster) {
        try {
            if (cluster.getStatus() == ObClusterStatus.RUNNING) {
                return clusterStats(cluster.getId());
            }
        } catch (OcpException e) {
            // Logged and swallowed so that one unreachable cluster does not break the page.
            log.warn("Resources of cluster {} not read: {}", cluster.getName(), e.getMessage());
        }
        return totals(cluster.getId(), new ClusterResourceStats(), List.of());
    }

    /** By the sort's properties of ClusterResourceStats, nulls last; another property is an illegal argument. */
    @SuppressWarnings("unchecked")
    private static Comparator<ClusterResourceStats> comparator(Sort sort) {
        // Starts from an always-equal comparator, so an unsorted request keeps allCluster's order,
        // since sorting an ordered stream is stable. Each order after that only breaks earlier
        // ties.
        Comparator<ClusterResourceStats> comparator = (a, b) -> 0;
        for (Sort.Order order : sort) {
            // A property that ClusterResourceStats cannot read is refused here, before any
            // comparison runs.
            ExceptionUtils.illegalArgs(new BeanWrapperImpl(ClusterResourceStats.class)
                    .isReadableProperty(order.getProperty()), "cannot sort by " + order.getProperty());
            // Reads the property by reflection on every comparison and casts it to Comparable.
            // Nulls sort last in both directions because nullsLast wraps the reversed order too.
            comparator = comparator.thenComparing(s -> (Comparable<Object>) new BeanWrapperImpl(s)
                    .getPropertyValue(order.getProperty()), Comparator.nullsLast(order.isAscending()
                            ? Comparator.<Comparable<Object>>naturalOrder() : Comparator.reverseOrder()));
        }
        return comparator;
    }
}
