/*
 * Reads the execution samples kept in the monitor database and reshapes them for several views:
 * per-SQL summaries of slow samples, per-minute slow counts, pages of sample models, and distinct
 * SQL texts. Every query goes through find, which turns each non-null filter into an equality test
 * and adds a time range only when both ends are given. Callers pass null for any part they do not
 * filter on. slowSql turns each sample into a one-execution statistics row so that the raw-stat
 * service can sum samples the same way it sums collected statistics.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.obops.common.Beans;
import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.model.SeriesValue;
import com.veldevel.ocp.perf.sql.model.SqlAuditSample;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlAuditSampleRepository;
import com.veldevel.ocp.perf.sql.param.QuerySqlAuditSampleParam;
import com.veldevel.ocp.perf.sql.param.QuerySqlAuditSampleRawTextParam;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/** The executions kept as samples (cause SLOW: past the slow threshold; FAIL: failed). */
@Service
public class SqlAuditSampleService {

    @Autowired
    private SqlAuditSampleRepository sampleRepository;
    @Autowired
    private SqlAuditRawStatService rawStatService;

    /** The slow samples summed per SQL as top SQL is. */
    public List<SqlAuditStatSummary> slowSql(QueryTopSqlParam param) {
        // Loads every SLOW sample of the range without paging, then hands the converted rows and
        // the original param to rawStatService.summaries, which does the summing and ranking.
        return rawStatService.summaries(find(param.getClusterId(), param.getTenantId(), null, "SLOW", param
                .getServerId(), null, null, param.getStartTime(), param.getEndTime(), Pageable.unpaged()).map(s -> {
                    SqlAuditStatEntity row = new SqlAuditStatEntity();
                    // Copies the properties whose names match; the counters below are then set by
                    // hand because a sample stands for exactly one execution.
                    BeanUtils.copyProperties(s, row);
                    row.setExecutions(1);
                    // A retCode of 0 gives failCount 0, and any other code gives 1, so summing the
                    // rows counts the failed samples.
                    row.setFailCount(s.getRetCode() == 0 ? 0 : 1);
                    // Total and max both take the one elapsed time, so three samples of 2, 5 and 3
                    // µs sum to a total of 10 µs, and the largest max is 5 µs.
                    row.setElapsedTotal(s.getElapsedTime());
                    row.setElapsedMax(s.getElapsedTime());
                    return row;
                }).getContent(), param);
    }

    /**
     * Goes through the same path as slowSql; the result is cluster-wide only when the param leaves
     * tenantId and serverId null, because find filters on whatever is set.
     */
    public List<SqlAuditStatSummary> clusterSlowSql(QueryTopSqlParam param) {
        return slowSql(param);
    }

    /** Slow samples of the cluster per minute. */
    public List<SeriesValue> clusterSlowSqlTendency(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime) {
        // Truncates each request time to its minute, so 10:03:01 and 10:03:59 both count toward
        // 10:03; the TreeMap keeps the minutes in ascending order, and minutes with no sample are
        // left out rather than given a zero.
        Map<OffsetDateTime, Long> counts = find(clusterId, null, null, "SLOW", null, null, null, startTime, endTime,
                Pageable.unpaged()).stream().collect(Collectors.groupingBy(s -> s.getRequestTime().truncatedTo(
                        ChronoUnit.MINUTES), TreeMap::new, Collectors.counting()));
        return counts.entrySet().stream().map(e -> new SeriesValue(e.getKey(), e.getValue())).toList();
    }

    /**
     * The caller's pageable drives the repository query, and each entity of the page is copied
     * into a SqlAuditSample.
     */
    public Page<SqlAuditSample> listSqlAuditSamples(QuerySqlAuditSampleParam p) {
        return find(p.getClusterId(), p.getTenantId(), p.getSqlId(), p.getCause(), p.getServerId(), p.getDbName(),
                p.getUserName(), p.getStartTime(), p.getEndTime(), p.getPageable())
                .map(s -> Beans.copy(s, new SqlAuditSample()));
    }

    /**
     * Loads all matches unpaged and filters by traceId in memory, where a null traceId keeps every
     * sample; it then keeps distinct texts in the order first seen and treats a null limit as no
     * limit.
     */
    public List<String> listSqlAuditSampleRawText(QuerySqlAuditSampleRawTextParam p) {
        return find(p.getClusterId(), p.getTenantId(), p.getSqlId(), p.getCause(), p.getServerId(), p.getDbName(),
                p.getUserName(), p.getStartTime(), p.getEndTime(), Pageable.unpaged()).stream()
                .filter(s -> p.getTraceId() == null || p.getTraceId().equals(s.getTraceId()))
                .map(SqlAuditSampleEntity::getSqlText).distinct()
                .limit(p.getLimit() == null ? Long.MAX_VALUE : p.getLimit()).toList();
    }

    /** The samples matching each part given. */
    Page<SqlAuditSampleEntity> find(Long clusterId, Long tenantId, String sqlId, String cause, Long serverId,
            String dbName, String userName, OffsetDateTime start, OffsetDateTime end, Pageable pageable) {
        // The map keys are entity property names and must match the entity's fields. A null value
        // means that part is not filtered.
        Map<String, Object> equal = new HashMap<>();
        equal.put("clusterId", clusterId);
        equal.put("tenantId", tenantId);
        equal.put("sqlId", sqlId);
        equal.put("cause", cause);
        equal.put("serverId", serverId);
        equal.put("dbName", dbName);
        equal.put("userName", userName);
        // Null entries are dropped when the predicate is built, and cb.and over no predicates is
        // true, so a call with every part null matches all samples.
        Specification<SqlAuditSampleEntity> spec = (root, query, cb) -> cb.and(equal.entrySet().stream()
                .filter(e -> e.getValue() != null).map(e -> cb.equal(root.get(e.getKey()), e.getValue()))
                .toArray(Predicate[]::new));
        // With only one end given, no time bound is applied; between includes both start and end.
        if (start != null && end != null) {
            spec = spec.and((root, query, cb) -> cb.between(root.get("requestTime"), start, end));
        }
        return sampleRepository.findAll(spec, pageable);
    }
}
