/*
 * Diagnoses top SQL against each tenant's thresholds. Summaries come from rawStatService.topSql,
 * built from the query param and then narrowed by database name. Each summary is checked by
 * diagnose, which reads the tenant's thresholds through configService and so may create them.
 * Matches are sorted by total elapsed time, largest first, and paged in memory. The cluster
 * variant repeats the tenant query for every tenant of the cluster, while the tendency counts raw
 * statistics rows against the default slow threshold.
 */
package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.util.PageUtils;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosis;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosisAggregation;
import com.veldevel.ocp.perf.sql.diag.param.QueryDiagnosisParam;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.model.SeriesValue;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Suspicious SQL: top SQL diagnosed by its tenant's thresholds as SLOW (average elapsed time), FAILED (failed
 * executions) or LARGE_RESULT (rows returned per execution).
 */
@Service
public class SqlDiagnosisService {

    @Autowired
    private SqlAuditRawStatService rawStatService;
    @Autowired
    private SqlDiagnoseConfigService configService;
    @Autowired
    private ObTenantRepository tenantRepository;

    /**
     * Keeps only SQLs with at least one diagnosis, and only the requested sqlId when one is given.
     */
    public Page<SqlDiagnosisAggregation> listSqlDiagnosisAggregation(QueryDiagnosisParam p, Pageable pageable) {
        List<SqlDiagnosisAggregation> found = new ArrayList<>();
        for (SqlAuditStatSummary s : summaries(p)) {
            // Diagnosis runs before the sqlId check, so thresholds are read for every summary.
            List<SqlDiagnosis> diagnoses = diagnose(s, p.getTenantId());
            if (!diagnoses.isEmpty() && (p.getSqlId() == null || p.getSqlId().equals(s.getSqlId()))) {
                SqlDiagnosisAggregation a = new SqlDiagnosisAggregation();
                a.setSqlId(s.getSqlId());
                a.setDbName(s.getDbName());
                a.setSqlText(s.getSqlText());
                a.setExecutions(s.getExecutions());
                a.setAvgElapsedTime(s.getAvgElapsedTime());
                a.setSumElapsedTime(s.getTotalElapsedTime());
                a.setDiagnoses(diagnoses.stream().map(SqlDiagnosis::getType).toList());
                found.add(a);
            }
        }
        // Sorts by total elapsed time, largest first, and pages the full list in memory.
        found.sort(Comparator.comparingLong(SqlDiagnosisAggregation::getSumElapsedTime).reversed());
        return PageUtils.page(found, pageable);
    }

    /** Of every tenant of the cluster, each by its own thresholds. */
    public Page<SqlDiagnosisAggregation> listClusterSqlDiagnosisAggregation(QueryDiagnosisParam p, Pageable pageable) {
        List<SqlDiagnosisAggregation> found = new ArrayList<>();
        // Each pass sets the param's tenantId, so diagnose reads that tenant's own thresholds.
        for (ObTenantEntity tenant : tenantRepository.findByObClusterId(p.getClusterId())) {
            // This changes the caller's param; after the loop, its tenantId holds the last
            // tenant's id.
            p.setTenantId(tenant.getId());
            // Each tenant's results come back unpaged, so the cluster-wide sort and page see them
            // all.
            found.addAll(listSqlDiagnosisAggregation(p, Pageable.unpaged()).getContent());
        }
        found.sort(Comparator.comparingLong(SqlDiagnosisAggregation::getSumElapsedTime).reversed());
        return PageUtils.page(found, pageable);
    }

    /**
     * Gives the range's database names with empty ones removed, each name once, in sorted order.
     */
    public List<String> listDatabaseNames(QueryDiagnosisParam p) {
        return rawStatService.rows(p.getClusterId(), p.getTenantId(), p.getStartTime(), p.getEndTime(), null).stream()
                .map(SqlAuditStatEntity::getDbName).filter(StringUtils::isNotEmpty).distinct().sorted().toList();
    }

    public Page<SqlDiagnosis> listSqlDiagnosis(QueryDiagnosisParam p, Pageable pageable) {
        // Needs p.getSqlId() set, since a null never equals a summary's sqlId and the page comes
        // back empty. It returns each diagnosis on its own rather than aggregated.
        return PageUtils.page(summaries(p).stream().filter(s -> s.getSqlId().equals(p.getSqlId())).flatMap(s ->
                diagnose(s, p.getTenantId()).stream()).toList(), pageable);
    }

    /** Per collection period, the SQLs of the cluster slow (by the default threshold) or failing. */
    public List<SeriesValue> clusterSqlDiagnosisTendency(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime) {
        // Uses the default slow threshold, not any tenant's own value.
        long slow = Long.parseLong(SqlDiagnoseConfigService.CONFIGS.get("slow-avg-elapsed-micros")[0]);
        // A row counts when it has any failure or when its average reaches the slow threshold,
        // tested as total >= slow * executions to avoid dividing. With 4 executions, a total of
        // 4,200,000 µs and a threshold of 1,000,000 µs, 4,200,000 >= 4,000,000, so the row is
        // counted. Counts are kept per begin time in ascending order.
        Map<OffsetDateTime, Long> counts = rawStatService.rows(clusterId, null, startTime, endTime, null).stream()
                .filter(r -> r.getFailCount() > 0 || r.getElapsedTotal() >= slow * r.getExecutions())
                .collect(Collectors.groupingBy(SqlAuditStatEntity::getBeginTime, TreeMap::new, Collectors.counting()));
        return counts.entrySet().stream().map(e -> new SeriesValue(e.getKey(), e.getValue())).toList();
    }

    private List<SqlAuditStatSummary> summaries(QueryDiagnosisParam p) {
        // A search is built only when the attribute, operator and value are all non-blank.
        QueryTopSqlParam.Search search = StringUtils.isAnyBlank(p.getSearchAttribute(), p.getSearchOperator(),
                p.getSearchValue()) ? null : QueryTopSqlParam.Search.builder().attribute(p.getSearchAttribute())
                        .operator(p.getSearchOperator()).value(p.getSearchValue()).build();
        // The database filter is applied to the summaries returned by topSql, not passed into the
        // query.
        return rawStatService.topSql(QueryTopSqlParam.builder().clusterId(p.getClusterId()).tenantId(p.getTenantId())
                .startTime(p.getStartTime()).endTime(p.getEndTime()).inner(p.getInner()).sqlText(p.getSqlText())
                .filterExpression(p.getFilterExpression()).sqlTextLength(p.getSqlTextLength())
                .mergeDynamicSql(p.isMergeDynamicSql()).search(search).build()).stream().filter(s ->
                        p.getDbName() == null || p.getDbName().equals(s.getDbName())).toList();
    }

    private List<SqlDiagnosis> diagnose(SqlAuditStatSummary s, Long tenantId) {
        List<SqlDiagnosis> diagnoses = new ArrayList<>();
        // The comparison is inclusive, so an average exactly at the threshold counts as slow.
        long slow = configService.value(tenantId, "slow-avg-elapsed-micros");
        if (s.getAvgElapsedTime() >= slow) {
            diagnoses.add(new SqlDiagnosis(s.getSqlId(), "SLOW", String.format("%.0f us per execution, %d us or more "
                    + "is slow", s.getAvgElapsedTime(), slow), "look at its plan and indexes (advices)"));
        }
        if (s.getFailCount() > 0) {
            diagnoses.add(new SqlDiagnosis(s.getSqlId(), "FAILED", s.getFailCount() + " of " + s.getExecutions()
                    + " executions failed", "check its samples for the error"));
        }
        // The guard skips SQLs with zero executions, and the division truncates. With the default
        // of 10000, 25,000 rows over 3 executions gives 8,333, which is not flagged.
        long large = configService.value(tenantId, "large-result-rows");
        if (s.getExecutions() > 0 && s.getReturnRows() / s.getExecutions() >= large) {
            diagnoses.add(new SqlDiagnosis(s.getSqlId(), "LARGE_RESULT", s.getReturnRows() / s.getExecutions()
                    + " rows per execution", "filter or page the result"));
        }
        return diagnoses;
    }
}
