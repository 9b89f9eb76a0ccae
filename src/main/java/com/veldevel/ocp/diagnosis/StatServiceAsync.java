/*
 * Produces the fleet overview one slice at a time. Each public getter hands a per-cluster builder
 * to all, which maps it over every cluster the dao manager lists. Each returned list therefore has
 * one entry per cluster, in that order, and each entry carries clusterId so slices can be joined.
 * The SQL, new-SQL and outline slices end their window at the caller's now. The transaction and
 * session slices read live state and give zero for a cluster that is not RUNNING.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.diagnosis.model.ClusterStatClusterInfoStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatNewSqlStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatOutlineStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatSessionStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatSqlStat;
import com.veldevel.ocp.diagnosis.model.ClusterStatTransactionStat;
import com.veldevel.ocp.diagnosis.model.TenantSessionStat;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.sql.McOutlineService;
import com.veldevel.ocp.perf.sql.NewSqlStatService;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.param.QueryNewSqlParam;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;
import com.veldevel.ocp.perf.transaction.ObTransactionDiagService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The slices of the fleet diagnosis overview, each for every cluster: its basics, its SQL and new SQL of the last hour,
 * its open transactions and sessions now, its outline changes of the last day.
 */
@Service
public class StatServiceAsync {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private ObServerRepository serverRepository;
    @Autowired
    private SqlAuditRawStatService rawStatService;
    @Autowired
    private NewSqlStatService newSqlStatService;
    @Autowired
    private ObTransactionDiagService transactionDiagService;
    @Autowired
    private SessionStatService sessionStatService;
    @Autowired
    private McOutlineService outlineService;
    @Value("${ocp.perf.sql.slow-threshold-micros:1000000}")
    private long slowThresholdMicros;

    public List<ClusterStatClusterInfoStat> getAllClusterStatClusterInfo(OffsetDateTime now) {
        return all(this::clusterInfo);
    }

    public List<ClusterStatSqlStat> getAllClusterStatSqlWithOutNew(OffsetDateTime now) {
        return all(c -> sql(c, now));
    }

    public List<ClusterStatNewSqlStat> getAllClusterStatSqlNewOnly(OffsetDateTime now) {
        return all(c -> newSql(c, now));
    }

    public List<ClusterStatTransactionStat> getAllClusterStatTransaction() {
        return all(this::transaction);
    }

    public List<ClusterStatSessionStat> getAllClusterStatSession() {
        return all(this::session);
    }

    public List<ClusterStatOutlineStat> getAllClusterStatOutLine(OffsetDateTime now) {
        return all(c -> outline(c, now));
    }

    ClusterStatClusterInfoStat clusterInfo(ObClusterEntity cluster) {
        ClusterStatClusterInfoStat stat = new ClusterStatClusterInfoStat();
        stat.setClusterId(cluster.getId());
        stat.setClusterName(cluster.getName());
        stat.setObVersion(cluster.getObVersion());
        stat.setStatus(String.valueOf(cluster.getStatus()));
        // Both counts are row counts from the metadb for this cluster id; the server query's
        // ordering does not affect its size.
        stat.setTenantCount(tenantRepository.findByObClusterId(cluster.getId()).size());
        stat.setServerCount(serverRepository.findByObClusterIdOrderByZoneNameAscIpAsc(cluster.getId()).size());
        return stat;
    }

    ClusterStatSqlStat sql(ObClusterEntity cluster, OffsetDateTime now) {
        // Top SQL across every tenant of the cluster, since no tenant id is set, for the hour
        // ending at now. For example, now at 10:00 gives 09:00 to 10:00. Each summary is one SQL.
        List<SqlAuditStatSummary> sqls = rawStatService.topSql(QueryTopSqlParam.builder().clusterId(cluster.getId())
                .startTime(now.minusHours(1)).endTime(now).build());
        ClusterStatSqlStat stat = new ClusterStatSqlStat();
        stat.setClusterId(cluster.getId());
        stat.setSqlCount(sqls.size());
        // Executions are summed as a long, while the per-SQL counts below are cast to int.
        stat.setExecutions(sqls.stream().mapToLong(SqlAuditStatSummary::getExecutions).sum());
        // A SQL is slow when its average elapsed time reaches the threshold in microseconds. With
        // the default 1000000, an average of 1200000 counts and 999999 does not.
        stat.setSlowSqlCount((int) sqls.stream().filter(s -> s.getAvgElapsedTime() >= slowThresholdMicros).count());
        // A SQL counts as failed if any of its executions failed, however many succeeded.
        stat.setFailedSqlCount((int) sqls.stream().filter(s -> s.getFailCount() > 0).count());
        return stat;
    }

    ClusterStatNewSqlStat newSql(ObClusterEntity cluster, OffsetDateTime now) {
        ClusterStatNewSqlStat stat = new ClusterStatNewSqlStat();
        stat.setClusterId(cluster.getId());
        // New SQL is queried once per tenant row and the list sizes are summed, so a cluster with
        // no tenant rows gets 0.
        stat.setNewSqlCount(tenantRepository.findByObClusterId(cluster.getId()).stream().mapToInt(t ->
                newSqlStatService.newSql(QueryNewSqlParam.builder().clusterId(cluster.getId()).tenantId(t.getId())
                        .startTime(now.minusHours(1)).endTime(now).build()).size()).sum());
        return stat;
    }

    ClusterStatTransactionStat transaction(ObClusterEntity cluster) {
        ClusterStatTransactionStat stat = new ClusterStatTransactionStat();
        stat.setClusterId(cluster.getId());
        // only a running cluster is asked live
        stat.setTransactionCount(cluster.getStatus() != ObClusterStatus.RUNNING ? 0 : tenantRepository
                .findByObClusterId(cluster.getId()).stream().mapToInt(t -> transactionDiagService.live(t).size())
                .sum());
        return stat;
    }

    ClusterStatSessionStat session(ObClusterEntity cluster) {
        // A non-running cluster gets an empty list, so both sums below are 0 and no tenant is
        // queried.
        List<TenantSessionStat> tenants = cluster.getStatus() != ObClusterStatus.RUNNING ? List.of()
                : sessionStatService.getTenantSessionStat(cluster.getId());
        ClusterStatSessionStat stat = new ClusterStatSessionStat();
        stat.setClusterId(cluster.getId());
        stat.setSessionCount(tenants.stream().mapToInt(TenantSessionStat::getSessionCount).sum());
        stat.setActiveSessionCount(tenants.stream().mapToInt(TenantSessionStat::getActiveSessionCount).sum());
        return stat;
    }

    ClusterStatOutlineStat outline(ObClusterEntity cluster, OffsetDateTime now) {
        ClusterStatOutlineStat stat = new ClusterStatOutlineStat();
        stat.setClusterId(cluster.getId());
        // Counts the outline history entries of the 24 hours ending at now.
        stat.setOutlineCount(outlineService.getOutlineHistory(cluster.getId(), now.minusDays(1), now).size());
        return stat;
    }

    private <T> List<T> all(Function<ObClusterEntity, T> slice) {
        // The result is an unmodifiable list. An exception from any one cluster's builder
        // propagates, and no list is returned.
        return clusterDaoManager.allCluster().stream().map(slice).toList();
    }
}
