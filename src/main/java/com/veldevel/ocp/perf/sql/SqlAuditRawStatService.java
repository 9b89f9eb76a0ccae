/*
 * Reads a cluster's collected per-period rows and filters them in memory by tenant and servers. It
 * turns them into per-SQL summaries, per-period trends, comparisons of two ranges or two server
 * sets, and an overall digest. summaries is the main path: it groups rows by key and sums each
 * group with sum. It then attaches the SQL text, applies the text, search and filter-expression
 * filters, sorts by total elapsed time, limits, and trims the text. Other services of the package
 * call rows, sqlIds, summaries, trends and sum directly.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.model.RequestingSqlText;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatComparison;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatTrend;
import com.veldevel.ocp.perf.sql.model.SqlQueryDigest;
import com.veldevel.ocp.perf.sql.model.TopSqlServerComparison;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlAuditStatRepository;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlTextRepository;
import com.veldevel.ocp.perf.sql.param.QuerySqlTrendsParam;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlComparisonParam;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlServerComparisonParam;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * SQL statistics read from the collected rows: summed per SQL (per digest when dynamic SQL is merged), then kept
 * by the text, search and filter expression, the largest total elapsed time first.
 */
@Service
public class SqlAuditRawStatService {

    /**
     * Parses one comparison into attribute, operator and value. Longer operators are tried first
     * so that ">=" is not read as ">". Optional single quotes and trailing spaces stay out of the
     * value. Example: "executions >= 100" gives executions, >= and 100, and "sqlText like
     * 'select'" gives sqlText, like and select.
     */
    private static final Pattern COMPARISON = Pattern.compile("\\s*(\\w+)\\s*(>=|<=|!=|=|>|<|like)\\s*'?(.*?)'?\\s*",
            Pattern.CASE_INSENSITIVE);

    @Autowired
    private SqlAuditStatRepository statRepository;
    @Autowired
    private SqlTextRepository textRepository;
    @Autowired
    private ObTenantRepository tenantRepository;

    public List<SqlAuditStatSummary> topSql(QueryTopSqlParam param) {
        // A server id narrows the rows to that one server.
        return summaries(rows(param.getClusterId(), param.getTenantId(), param.getStartTime(), param.getEndTime(),
                param.getServerId() == null ? null : Set.of(param.getServerId())), param);
    }

    public List<SqlAuditStatSummary> clusterTopSql(QueryTopSqlParam param) {
        return topSql(param);
    }

    public List<SqlAuditStatComparison> topSqlComparison(QueryTopSqlComparisonParam param) {
        QueryTopSqlParam base = param.getBaseParam();
        // Sets the merge flag on the base param object itself. Both ranges then share its filters
        // and the same server set.
        base.setMergeDynamicSql(param.isMergeDynamicSql());
        return compare(summaries(rows(base.getClusterId(), base.getTenantId(), param.getStartTime(),
                param.getEndTime(), param.getServers()), base), summaries(rows(base.getClusterId(), base.getTenantId(),
                param.getBaselineStartTime(), param.getBaselineEndTime(), param.getServers()), base));
    }

    public TopSqlServerComparison topSqlServerComparison(QueryTopSqlServerComparisonParam param) {
        // Both sides share one range and differ only in their server set. The base carries just
        // the cluster, tenant and merge flag, so no limit or text filter applies.
        QueryTopSqlParam base = QueryTopSqlParam.builder().clusterId(param.getClusterId()).tenantId(param.getTenantId())
                .mergeDynamicSql(param.isMergeDynamicSql()).build();
        TopSqlServerComparison comparison = new TopSqlServerComparison();
        comparison.setContents(compare(summaries(rows(param.getClusterId(), param.getTenantId(), param.getStartTime(),
                param.getEndTime(), param.getServers()), base), summaries(rows(param.getClusterId(),
                param.getTenantId(), param.getStartTime(), param.getEndTime(), param.getBaselineServers()), base)));
        return comparison;
    }

    public List<SqlAuditStatTrend> sqlTrends(QuerySqlTrendsParam param) {
        Set<String> sqlIds = sqlIds(param.getClusterId(), param.getTenantId(), param.getSqlId(), param.isDynamicSql());
        return trends(rows(param.getClusterId(), param.getTenantId(), param.getStartTime(), param.getEndTime(),
                param.getServerId() == null ? null : Set.of(param.getServerId())).stream()
                .filter(r -> sqlIds.contains(r.getSqlId()) && (param.getDbName() == null
                        || param.getDbName().equals(r.getDbName())) && (param.getUserName() == null
                        || param.getUserName().equals(r.getUserName()))), SqlAuditStatTrend::new);
    }

    public SqlQueryDigest getSqlQueryDigest(QueryTopSqlParam param) {
        // Covers all servers of the cluster or tenant over the range. The sqlCount is the number
        // of distinct SQL ids among the rows, and other filters of the param are not applied.
        List<SqlAuditStatEntity> rows = rows(param.getClusterId(), param.getTenantId(), param.getStartTime(),
                param.getEndTime(), null);
        SqlAuditStatSummary sum = sum(rows);
        SqlQueryDigest digest = new SqlQueryDigest();
        digest.setSqlCount(rows.stream().map(SqlAuditStatEntity::getSqlId).distinct().count());
        digest.setExecutions(sum.getExecutions());
        digest.setFailCount(sum.getFailCount());
        digest.setTotalElapsedTime(sum.getTotalElapsedTime());
        digest.setAvgElapsedTime(sum.getAvgElapsedTime());
        return digest;
    }

    /** The rows of the cluster (of the tenant, and servers, when given) that began in the range. */
    public List<SqlAuditStatEntity> rows(Long clusterId, Long tenantId, OffsetDateTime start, OffsetDateTime end,
            Collection<Long> servers) {
        // The repository range is half open: begin time from start inclusive to end exclusive.
        // Tenant and servers are filtered afterwards, and null or empty servers keep every server.
        return statRepository.findByClusterIdAndBeginTimeGreaterThanEqualAndBeginTimeLessThan(clusterId,
                start, end).stream().filter(r -> (tenantId == null || tenantId.equals(r.getTenantId()))
                        && (servers == null || servers.isEmpty() || servers.contains(r.getServerId()))).toList();
    }

    /** The SQL and, for dynamic SQL, those of the same digest. */
    public Set<String> sqlIds(Long clusterId, Long tenantId, String sqlId, boolean dynamicSql) {
        // For dynamic SQL, the text of the SQL gives its digest, and every SQL id with that digest
        // is returned. Without a stored text, only the SQL id itself is returned.
        return !dynamicSql ? Set.of(sqlId) : textRepository.findByClusterIdAndTenantIdAndSqlId(clusterId, tenantId,
                sqlId).map(t -> textRepository.findByClusterIdAndTenantIdAndDigest(clusterId, tenantId, t.getDigest())
                        .stream().map(SqlTextEntity::getSqlId).collect(Collectors.toSet())).orElse(Set.of(sqlId));
    }

    /** Sums rows by SQL, applies the param's filters, orders and limits. */
    public List<SqlAuditStatSummary> summaries(List<SqlAuditStatEntity> rows, QueryTopSqlParam param) {
        // System tenants are the metadata ids whose OB tenant id is 1. Without a cluster id, none
        // count as system.
        Set<Long> system = param.getClusterId() == null ? Set.of() : tenantRepository.findByObClusterId(
                param.getClusterId()).stream().filter(t -> Long.valueOf(1).equals(t.getObTenantId()))
                .map(ObTenantEntity::getId).collect(Collectors.toSet());
        // Texts are keyed by tenant id and SQL id joined as text, e.g. 12 and "ABC" give "12ABC",
        // and the first of duplicates is kept. No rows means no query.
        Map<String, SqlTextEntity> texts = rows.isEmpty() ? Map.of() : textRepository.findByClusterIdAndSqlIdIn(
                param.getClusterId(), rows.stream().map(SqlAuditStatEntity::getSqlId).collect(Collectors.toSet()))
                .stream().collect(Collectors.toMap(t -> t.getTenantId() + t.getSqlId(), Function.identity(),
                        (a, b) -> a));
        // A null inner keeps every tenant, true keeps system tenants only, and false keeps the
        // others. returnSystemSql FALSE also drops system tenants. Groups keep the order in which
        // they first appear.
        Map<List<Object>, List<SqlAuditStatEntity>> groups = rows.stream().filter(r -> (param.getInner() == null
                || param.getInner() == system.contains(r.getTenantId())) && (!Boolean.FALSE.equals(
                        param.getReturnSystemSql()) || !system.contains(r.getTenantId()))).collect(Collectors.groupingBy(
                r -> key(r, texts, param.isMergeDynamicSql()), LinkedHashMap::new, Collectors.toList()));
        // Identity fields come from the group's first row. sqlIdCount tells how many SQL ids a
        // merged digest holds. With a text filter, a summary without text is dropped, because
        // containsIgnoreCase gives false for null.
        Stream<SqlAuditStatSummary> summaries = groups.values().stream().map(group -> {
            SqlAuditStatEntity first = group.get(0);
            SqlAuditStatSummary summary = sum(group);
            summary.setSqlId(first.getSqlId());
            summary.setDbName(first.getDbName());
            summary.setUserName(first.getUserName());
            summary.setInner(system.contains(first.getTenantId()));
            summary.setSqlIdCount((int) group.stream().map(SqlAuditStatEntity::getSqlId).distinct().count());
            SqlTextEntity text = texts.get(first.getTenantId() + first.getSqlId());
            summary.setSqlText(text == null ? null : text.getSqlText());
            return summary;
        }).filter(s -> StringUtils.isBlank(param.getSqlText()) || StringUtils.containsIgnoreCase(s.getSqlText(),
                param.getSqlText().trim()));
        // A single search of attribute, operator and value, each trimmed before matching.
        if (param.getSearch() != null) {
            QueryTopSqlParam.Search search = param.getSearch();
            summaries = summaries.filter(s -> matches(s, search.getAttribute().trim(), search.getOperator().trim(),
                    search.getValue().trim()));
        }
        if (StringUtils.isNotBlank(param.getFilterExpression())) {
            // Splits the expression at "and" with whitespace on both sides, in any case; every
            // part must match. A part COMPARISON cannot parse raises illegal args, but only when a
            // summary reaches that check. Example: "executions > 10 AND dbName like 'test'".
            String[] comparisons = param.getFilterExpression().split("(?i)\\s+and\\s+");
            summaries = summaries.filter(s -> Stream.of(comparisons).allMatch(c -> {
                Matcher m = COMPARISON.matcher(c);
                ExceptionUtils.illegalArgs(m.matches(), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "filterExpression: " + c);
                return matches(s, m.group(1), m.group(2), m.group(3));
            }));
        }
        // Sorting comes after filtering, and a null limit means no limit. Text is cleared or
        // truncated only at the end, so the filters above saw the full text; a null text stays
        // null when truncated.
        return summaries.sorted(Comparator.comparingLong(SqlAuditStatSummary::getTotalElapsedTime).reversed())
                .limit(param.getLimit() == null ? Long.MAX_VALUE : param.getLimit()).peek(s -> {
                    if (param.getRequestingSqlText() == RequestingSqlText.NONE) {
                        s.setSqlText(null);
                    } else if (param.getSqlTextLength() != null) {
                        s.setSqlText(StringUtils.truncate(s.getSqlText(), param.getSqlTextLength()));
                    }
                }).toList();
    }

    /** Rows summed by period, oldest first. */
    public <T extends SqlAuditStatTrend> List<T> trends(Stream<SqlAuditStatEntity> rows, Supplier<T> create) {
        // The TreeMap orders the periods by begin time, oldest first, and each distinct begin time
        // is one point. The supplier lets callers such as PlanRawStatService pick the subtype.
        return rows.collect(Collectors.groupingBy(SqlAuditStatEntity::getBeginTime, TreeMap::new,
                Collectors.toList())).entrySet().stream().map(e -> {
                    SqlAuditStatSummary sum = sum(e.getValue());
                    T trend = create.get();
                    trend.setTime(e.getKey());
                    trend.setExecutions(sum.getExecutions());
                    trend.setFailCount(sum.getFailCount());
                    trend.setAvgElapsedTime(sum.getAvgElapsedTime());
                    trend.setMaxElapsedTime(sum.getMaxElapsedTime());
                    return trend;
                }).toList();
    }

    /**
     * Sums counts, elapsed time and rows, and keeps the largest maximum. The average is total over
     * executions, so a total of 3000000 over 4 executions gives 750000.0. Zero executions, as with
     * an empty list, gives an average of 0 instead of a division by zero.
     */
    public static SqlAuditStatSummary sum(List<SqlAuditStatEntity> rows) {
        SqlAuditStatSummary s = new SqlAuditStatSummary();
        for (SqlAuditStatEntity r : rows) {
            s.setExecutions(s.getExecutions() + r.getExecutions());
            s.setFailCount(s.getFailCount() + r.getFailCount());
            s.setTotalElapsedTime(s.getTotalElapsedTime() + r.getElapsedTotal());
            s.setMaxElapsedTime(Math.max(s.getMaxElapsedTime(), r.getElapsedMax()));
            s.setAffectedRows(s.getAffectedRows() + r.getAffectedRows());
            s.setReturnRows(s.getReturnRows() + r.getReturnRows());
        }
        s.setAvgElapsedTime(s.getExecutions() == 0 ? 0 : (double) s.getTotalElapsedTime() / s.getExecutions());
        return s;
    }

    /** An attribute of the summary against the value: numbers as numbers, texts equal or like (containing). */
    private static boolean matches(SqlAuditStatSummary summary, String attribute, String operator, String value) {
        // The attribute is read as a bean property by name, and a name the summary cannot read
        // raises illegal args.
        BeanWrapperImpl bean = new BeanWrapperImpl(summary);
        ExceptionUtils.illegalArgs(bean.isReadableProperty(attribute), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "unknown attribute " + attribute);
        Object actual = bean.getPropertyValue(attribute);
        // "like" in any case is a case-insensitive contains test on the value's text, with null
        // read as "".
        if (operator.equalsIgnoreCase("like")) {
            return StringUtils.containsIgnoreCase(Objects.toString(actual, ""), value);
        }
        int order;
        // Numbers compare as doubles, so executions 120 against "100" gives 1 and ">" holds. A
        // value that is not a number raises illegal args.
        if (actual instanceof Number number) {
            try {
                order = Double.compare(number.doubleValue(), Double.parseDouble(value));
            } catch (NumberFormatException e) {
                throw ExceptionUtils.newException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, attribute + " takes a number");
            }
        } else {
            // Other values compare as case-sensitive text, with null read as "".
            order = Objects.toString(actual, "").compareTo(value);
        }
        // The operator must match exactly here. Any operator but the five listed, "!=" among them,
        // yields order != 0.
        return switch (operator) {
            case ">" -> order > 0;
            case ">=" -> order >= 0;
            case "<" -> order < 0;
            case "<=" -> order <= 0;
            case "=" -> order == 0;
            default -> order != 0;
        };
    }

    private static List<Object> key(SqlAuditStatEntity row, Map<String, SqlTextEntity> texts, boolean merge) {
        SqlTextEntity text = texts.get(row.getTenantId() + row.getSqlId());
        // A merged row with a known text groups by tenant and digest only. Otherwise the key is
        // tenant, SQL id, database and user, so one SQL under two users forms two groups.
        return merge && text != null ? List.of(row.getTenantId(), text.getDigest())
                : List.of(row.getTenantId(), row.getSqlId(), row.getDbName(), row.getUserName());
    }

    private static List<SqlAuditStatComparison> compare(List<SqlAuditStatSummary> current,
            List<SqlAuditStatSummary> baseline) {
        // Entries are keyed by SQL id and database, e.g. "ABC/test". The current side fills first,
        // so its order leads and SQL only in the baseline follows. A SQL missing on one side
        // leaves that side unset. The text is taken from the side written last, and within a side
        // a later summary with the same key replaces the earlier one.
        Map<String, SqlAuditStatComparison> comparisons = new LinkedHashMap<>();
        for (int side = 0; side < 2; side++) {
            for (SqlAuditStatSummary summary : side == 0 ? current : baseline) {
                SqlAuditStatComparison c = comparisons.computeIfAbsent(summary.getSqlId() + "/" + summary.getDbName(),
                        k -> new SqlAuditStatComparison());
                c.setSqlId(summary.getSqlId());
                c.setDbName(summary.getDbName());
                c.setSqlText(summary.getSqlText());
                if (side == 0) {
                    c.setCurrent(summary);
                } else {
                    c.setBaseline(summary);
                }
            }
        }
        return new ArrayList<>(comparisons.values());
    }
}
