/*
 * Finds SQL first seen in a time range, using the first-seen time kept with each SQL text. newSql
 * picks the tenant's SQL ids first seen inside the range. It then summarizes the range's raw audit
 * rows for those ids only, applying the query's text, filter, inner, limit and text length
 * options. label reports, for each given id, whether it was new in the range and when it was first
 * seen. Both rely on texts, which loads every text row of the tenant keyed by SQL id, and on
 * within, an inclusive range check.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.model.NewSqlLabelStat;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlTextRepository;
import com.veldevel.ocp.perf.sql.param.QueryNewSqlLabelParam;
import com.veldevel.ocp.perf.sql.param.QueryNewSqlParam;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** SQL first seen in a time range. */
@Service
public class NewSqlStatService {

    @Autowired
    private SqlTextRepository textRepository;
    @Autowired
    private SqlAuditRawStatService rawStatService;

    public List<SqlAuditStatSummary> newSql(QueryNewSqlParam p) {
        Set<String> sqlIds = texts(p.getClusterId(), p.getTenantId()).values().stream().filter(t -> within(
                t.getFirstSeen(), p.getStartTime(), p.getEndTime())).map(SqlTextEntity::getSqlId)
                .collect(Collectors.toSet());
        // Rows are narrowed to one server when serverId is given; when no id is new in the range,
        // no row passes and the summary gets an empty list.
        return rawStatService.summaries(rawStatService.rows(p.getClusterId(), p.getTenantId(), p.getStartTime(),
                p.getEndTime(), p.getServerId() == null ? null : Set.of(p.getServerId())).stream().filter(r ->
                        sqlIds.contains(r.getSqlId())).toList(), QueryTopSqlParam.builder().clusterId(p.getClusterId())
                .tenantId(p.getTenantId()).sqlText(p.getSqlText()).limit(p.getLimit()).filterExpression(
                        p.getFilterExpression()).inner(p.getInner()).sqlTextLength(p.getSqlTextLength()).build());
    }

    public List<NewSqlLabelStat> label(QueryNewSqlLabelParam p) {
        Map<String, SqlTextEntity> texts = texts(p.getClusterId(), p.getTenantId());
        // One result per listed id, in the caller's order, with duplicates kept; an unknown id
        // gets new = false and a null first-seen time.
        return p.getSqlList().stream().map(sqlId -> {
            SqlTextEntity text = texts.get(sqlId);
            OffsetDateTime first = text == null ? null : text.getFirstSeen();
            return new NewSqlLabelStat(sqlId, within(first, p.getStartTime(), p.getEndTime()), first);
        }).toList();
    }

    private Map<String, SqlTextEntity> texts(Long clusterId, Long tenantId) {
        // On duplicate SQL ids the first row met is kept, so toMap does not throw.
        return textRepository.findByClusterIdAndTenantId(clusterId, tenantId).stream().collect(Collectors.toMap(
                SqlTextEntity::getSqlId, Function.identity(), (a, b) -> a));
    }

    private static boolean within(OffsetDateTime time, OffsetDateTime start, OffsetDateTime end) {
        // Both ends are inclusive: with range 10:00–11:00, a first-seen time of 10:00 or 11:00
        // counts as new and 11:00:01 does not. A null time is never new; a null start or end
        // throws NullPointerException once time is non-null.
        return time != null && !time.isBefore(start) && !time.isAfter(end);
    }
}
