/*
 * Exposes workload-report numbers in forms that tests compare. Statistics come from
 * ObWorkloadReportService, either as a report's stored deltas or as a snapshot's raw values. They
 * are rendered as plain decimal strings. Top SQL is recomputed from SqlAuditRawStatService over a
 * snapshot range, then re-sorted and cut locally.
 */
package com.veldevel.ocp.perf.awr;

import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.obops.common.Beans;
import com.veldevel.ocp.perf.awr.entity.AwrSnapshotEntity;
import com.veldevel.ocp.perf.awr.model.Metric.MetricStringValuesWithLabels;
import com.veldevel.ocp.perf.awr.monitordb.repository.AwrSnapshotRepository;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.model.SqlExecutionStatisticalInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditStatTestParam;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Reports' statistics and top SQL as tests check them. */
@Service
public class AwrDebugService {

    @Autowired
    private AwrSnapshotRepository snapshotRepository;
    @Autowired
    private SqlAuditRawStatService rawStatService;
    @Autowired
    private ObWorkloadReportService workloadReportService;

    /** The report's statistics: how much each grew between its snapshots. */
    public List<TopMetricValues> queryMetrics(Long clusterId, Long reportId) {
        // Reads the metrics list that generateReport stored as JSON; an unknown report, or one of
        // another cluster, throws NotFoundException.
        return workloadReportService.getReportData(clusterId, reportId).getMetrics();
    }

    public List<MetricStringValuesWithLabels> queryMetricsString(Long clusterId, Long reportId) {
        return strings(queryMetrics(clusterId, reportId));
    }

    /** The snapshot's statistics as taken. */
    public List<MetricStringValuesWithLabels> queryMetricsStringBySnapshotId(Long clusterId, Long snapshotId) {
        // snapshot throws NotFoundException when the id is missing or belongs to another cluster.
        return strings(workloadReportService.stats(workloadReportService.snapshot(clusterId, snapshotId)));
    }

    private static List<MetricStringValuesWithLabels> strings(List<TopMetricValues> values) {
        // The value goes through BigDecimal so that 1200.0 becomes "1200" and 0.50 becomes "0.5",
        // without exponent or trailing zeros.
        return values.stream().map(v -> new MetricStringValuesWithLabels(v.getMetric(), v.getLabels(), BigDecimal
                .valueOf(v.getValue()).stripTrailingZeros().toPlainString())).toList();
    }

    /** The tenant's SQL between the snapshots of the cluster, by orderBy (a summary attribute) largest first. */
    public List<SqlExecutionStatisticalInfo> topSqlForTest(SqlAuditStatTestParam p) {
        List<AwrSnapshotEntity> range = snapshotRepository.range(p.getClusterId(), p.getStartSnapshotId(),
                p.getEndSnapshotId());
        // The first two entries of range are taken as start and end, so range must return at least
        // two.
        AwrSnapshotEntity start = range.get(0);
        AwrSnapshotEntity end = range.get(1);
        // Each row is converted with Beans.copy. It is then ordered by the property named in
        // orderBy, or totalElapsedTime when null, largest first, and cut to limit. That property
        // must hold a Number. For example, executions of 5, 20 and 12 come out as 20, 12, 5.
        return rawStatService.topSql(QueryTopSqlParam.builder().clusterId(p.getClusterId()).tenantId(p.getObTenantId())
                .startTime(start.getSnapshotTime()).endTime(end.getSnapshotTime()).build()).stream()
                .map(s -> Beans.copy(s, new SqlExecutionStatisticalInfo()))
                .sorted(Comparator.comparingDouble((SqlExecutionStatisticalInfo s) -> ((Number) new BeanWrapperImpl(s)
                        .getPropertyValue(p.getOrderBy() == null ? "totalElapsedTime" : p.getOrderBy())).doubleValue())
                        .reversed()).limit(p.getLimit()).toList();
    }
}
