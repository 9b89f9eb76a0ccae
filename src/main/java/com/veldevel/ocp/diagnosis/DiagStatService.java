/*
 * Builds diagnosis summaries. getAllClusterStat and getClusterStat make one ClusterStat per
 * cluster, each filled by a separate call for every slice of StatServiceAsync. getTenantSqlStat
 * counts, for each tenant of one cluster, its suspicious, slow, high-risk and new SQL over a time
 * range, through four services. Results keep the order of the clusters, ids or tenants they come
 * from.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.diagnosis.model.ClusterStat;
import com.veldevel.ocp.diagnosis.model.TenantSqlStat;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.sql.NewSqlStatService;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.SqlAuditSampleService;
import com.veldevel.ocp.perf.sql.diag.SqlDiagnosisService;
import com.veldevel.ocp.perf.sql.diag.param.QueryDiagnosisParam;
import com.veldevel.ocp.perf.sql.internal.HighRiskSqlInspectService;
import com.veldevel.ocp.perf.sql.param.QueryNewSqlParam;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/** The fleet diagnosis overview, per cluster all slices of StatServiceAsync; a cluster's SQL findings per tenant. */
@Service
public class DiagStatService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private StatServiceAsync slices;
    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private SqlDiagnosisService sqlDiagnosisService;
    @Autowired
    private SqlAuditSampleService sampleService;
    @Autowired
    private SqlAuditRawStatService rawStatService;
    @Autowired
    private NewSqlStatService newSqlStatService;

    /**
     * Covers every cluster clusterDaoManager returns, in its order.
     */
    public List<ClusterStat> getAllClusterStat(OffsetDateTime now) {
        return clusterDaoManager.allCluster().stream().map(c -> stat(c, now)).toList();
    }

    /**
     * Each id goes through nullSafeGetCluster, in the given order; a repeated id gives a repeated
     * entry.
     */
    public List<ClusterStat> getClusterStat(List<Long> clusterIds, OffsetDateTime now) {
        return clusterIds.stream().map(id -> stat(clusterDaoManager.nullSafeGetCluster(id), now)).toList();
    }

    /**
     * Makes one TenantSqlStat per tenant of the cluster, with each count taken over the same start
     * and end times.
     */
    public List<TenantSqlStat> getTenantSqlStat(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime) {
        // Looks up the cluster before any tenant query; its result is not used.
        clusterDaoManager.nullSafeGetCluster(clusterId);
        return tenantRepository.findByObClusterId(clusterId).stream().map(tenant -> {
            // This range feeds the slow SQL and high-risk counts.
            QueryTopSqlParam range = QueryTopSqlParam.builder().clusterId(clusterId).tenantId(tenant.getId())
                    .startTime(startTime).endTime(endTime).build();
            TenantSqlStat stat = new TenantSqlStat();
            stat.setTenantId(tenant.getId());
            stat.setTenantName(tenant.getName());
            // Unpaged, so getTotalElements is the full count of diagnosis aggregations; the cast
            // to int narrows it.
            stat.setSuspiciousSqlCount((int) sqlDiagnosisService.listSqlDiagnosisAggregation(QueryDiagnosisParam
                    .builder().clusterId(clusterId).tenantId(tenant.getId()).startTime(startTime).endTime(endTime)
                    .build(), Pageable.unpaged()).getTotalElements());
            // The count is the size of the sample service's slow SQL list.
            stat.setSlowSqlCount(sampleService.slowSql(range).size());
            // Counts the top SQL whose text HighRiskSqlInspectService.isHighRisk accepts.
            stat.setHighRiskSqlCount((int) rawStatService.topSql(range).stream().filter(s -> HighRiskSqlInspectService
                    .isHighRisk(s.getSqlText())).count());
            // The count is the size of the new SQL list over the same tenant and times.
            stat.setNewSqlCount(newSqlStatService.newSql(QueryNewSqlParam.builder().clusterId(clusterId).tenantId(
                    tenant.getId()).startTime(startTime).endTime(endTime).build()).size());
            return stat;
        }).toList();
    }

    /**
     * Fills one cluster's stat from the six slices, one call each, in this order.
     */
    private ClusterStat stat(ObClusterEntity cluster, OffsetDateTime now) {
        ClusterStat stat = new ClusterStat();
        stat.setClusterId(cluster.getId());
        stat.setClusterName(cluster.getName());
        stat.setClusterInfo(slices.clusterInfo(cluster));
        // Only the sql, newSql and outline slices take the reference time now.
        stat.setSql(slices.sql(cluster, now));
        stat.setNewSql(slices.newSql(cluster, now));
        stat.setTransaction(slices.transaction(cluster));
        stat.setSession(slices.session(cluster));
        stat.setOutline(slices.outline(cluster, now));
        return stat;
    }
}
