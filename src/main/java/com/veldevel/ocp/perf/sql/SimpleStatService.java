/*
 * Counts SQL per cluster or per tenant over a time range by asking SqlAuditRawStatService.topSql
 * for per-SQL summaries and adding them up. Cluster figures cover every cluster from
 * ClusterDaoManager or the listed ids. Tenant figures cover each tenant of one cluster and are
 * copied into ObTenantStat by matching property names.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.sql.model.ObClusterStat;
import com.veldevel.ocp.perf.sql.model.ObTenantStat;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * SQL counts of the range per cluster or tenant: only user SQL (not the inner SQL) when onlyUserSql, only slow (by
 * ocp.perf.sql.slow-threshold-micros) or failing SQL when onlyAnomalySql.
 */
@Service
public class SimpleStatService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private SqlAuditRawStatService rawStatService;
    /**
     * Same property and default as in ObStatCollectionSwitchService and SqlAlarmMetricService.
     */
    @Value("${ocp.perf.sql.slow-threshold-micros:1000000}")
    private long slowThresholdMicros;

    public List<ObClusterStat> getAllClusterStat(OffsetDateTime startTime, OffsetDateTime endTime, Boolean onlyUserSql,
            Boolean onlyAnomalySql) {
        // One topSql call per cluster, each over all rows of the range.
        return clusterDaoManager.allCluster().stream().map(c -> stat(c, startTime, endTime, onlyUserSql,
                onlyAnomalySql)).toList();
    }

    public List<ObClusterStat> getClusterStat(OffsetDateTime startTime, OffsetDateTime endTime, Boolean onlyUserSql,
            Boolean onlyAnomalySql, List<Long> clusterIds) {
        // The results follow the order of clusterIds, and a repeated id gives a repeated entry.
        return clusterIds.stream().map(id -> stat(clusterDaoManager.nullSafeGetCluster(id), startTime, endTime,
                onlyUserSql, onlyAnomalySql)).toList();
    }

    public List<ObTenantStat> getTenantStat(OffsetDateTime startTime, OffsetDateTime endTime, Long clusterId,
            Boolean onlyUserSql, Boolean onlyAnomalySql) {
        clusterDaoManager.nullSafeGetCluster(clusterId);
        return tenantRepository.findByObClusterId(clusterId).stream().map(tenant -> {
            ObTenantStat stat = new ObTenantStat();
            // BeanUtils copies the properties the two classes share by name and type. Tenant id
            // and name are set afterwards.
            BeanUtils.copyProperties(count(QueryTopSqlParam.builder().clusterId(clusterId).tenantId(tenant.getId()),
                    startTime, endTime, onlyUserSql, onlyAnomalySql), stat);
            stat.setTenantId(tenant.getId());
            stat.setTenantName(tenant.getName());
            return stat;
        }).toList();
    }

    private ObClusterStat stat(ObClusterEntity cluster, OffsetDateTime startTime, OffsetDateTime endTime,
            Boolean onlyUserSql, Boolean onlyAnomalySql) {
        // The builder is passed on, and count adds the time range and the inner flag.
        ObClusterStat stat = count(QueryTopSqlParam.builder().clusterId(cluster.getId()), startTime, endTime,
                onlyUserSql, onlyAnomalySql);
        stat.setClusterId(cluster.getId());
        stat.setClusterName(cluster.getName());
        return stat;
    }

    private ObClusterStat count(QueryTopSqlParam.Builder query, OffsetDateTime startTime, OffsetDateTime endTime,
            Boolean onlyUserSql, Boolean onlyAnomalySql) {
        // onlyUserSql true maps inner to false, which summaries reads as keeping only rows of
        // tenants whose OB tenant id is not 1. Otherwise inner is null and no tenant is dropped.
        // With onlyAnomalySql, a SQL stays if it failed or averages at least the threshold.
        // Example, with 1000000: an average of 1200000 stays, while 800000 with no failure goes.
        List<SqlAuditStatSummary> sqls = rawStatService.topSql(query.startTime(startTime).endTime(endTime).inner(
                Boolean.TRUE.equals(onlyUserSql) ? false : null).build()).stream().filter(s -> !Boolean.TRUE.equals(
                        onlyAnomalySql) || s.getFailCount() > 0 || s.getAvgElapsedTime() >= slowThresholdMicros)
                .toList();
        ObClusterStat stat = new ObClusterStat();
        // The count is the number of summaries left after the anomaly filter.
        stat.setSqlCount(sqls.size());
        stat.setExecutions(sqls.stream().mapToLong(SqlAuditStatSummary::getExecutions).sum());
        stat.setFailCount(sqls.stream().mapToLong(SqlAuditStatSummary::getFailCount).sum());
        stat.setTotalElapsedTime(sqls.stream().mapToLong(SqlAuditStatSummary::getTotalElapsedTime).sum());
        return stat;
    }
}
