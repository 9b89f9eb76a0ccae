/*
 * Gives tuning advice from live tenants and from stored monitoring data. The flush and the schema
 * checks send SQL through operators from the root operator factory: the flush uses the cluster's
 * operator, and the schema checks use each tenant's own operator against information_schema.
 * getSqlAdvices matches the stored text of a SQL and the explain of its first top plan with
 * regular expressions. getRedundantIndex filters the result of getSchemaAdvices, so both run the
 * same queries.
 */
package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.perf.sql.PlanExplainService;
import com.veldevel.ocp.perf.sql.PlanRawStatService;
import com.veldevel.ocp.perf.sql.diag.model.SchemaAdvice;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.model.PlanExplain;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlTextRepository;
import com.veldevel.ocp.perf.sql.param.QueryPlanExplainParam;
import com.veldevel.ocp.perf.sql.param.QueryTopPlanParam;
import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Advice on the user tenants' tables, read from their information_schema, and on a SQL, from its text and plan. */
@Service
public class SqlTuningService {

    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private SystemRootObOperatorFactory operatorFactory;
    @Autowired
    private SqlTextRepository textRepository;
    @Autowired
    private PlanRawStatService planRawStatService;
    @Autowired
    private PlanExplainService planExplainService;

    /** Drops the SQL's plans from the tenant's plan cache, so its next run makes a new one. */
    public void flushPlanCache(Long clusterId, Long tenantId, String dbName, String sqlId) {
        // The tenant is looked up only for its name, which goes into the tenant clause of the
        // statement.
        ObTenantEntity tenant = tenantRepository.nullSafeGet(clusterId, tenantId);
        // Sent through the cluster-level operator, not the tenant's. Single quotes are removed
        // from sqlId and dbName before they go inside the quoted values, so ab'c is sent as abc.
        operatorFactory.createObOperator(clusterId).execute("ALTER SYSTEM FLUSH PLAN CACHE sql_id = '"
                + sqlId.replace("'", "") + "' databases = '" + dbName.replace("'", "") + "' tenant = '"
                + tenant.getName() + "'");
    }

    /** Indexes whose columns lead another index of their table. */
    public List<SchemaAdvice> getRedundantIndex(Long clusterId, Long tenantId) {
        // Runs every schema query, including the primary-key check, and keeps only the
        // REDUNDANT_INDEX entries.
        return getSchemaAdvices(clusterId, tenantId).stream().filter(a -> a.getType().equals("REDUNDANT_INDEX"))
                .toList();
    }

    /** Redundant indexes and tables without a primary key, of the tenant or of all the cluster's user tenants. */
    public List<SchemaAdvice> getSchemaAdvices(Long clusterId, Long tenantId) {
        List<SchemaAdvice> advices = new ArrayList<>();
        for (ObTenantEntity tenant : tenantRepository.findByObClusterId(clusterId)) {
            // With a tenantId, every other tenant is skipped, matched on metadb id. Without one,
            // only the tenant whose obTenantId is 1 is skipped.
            if (tenantId != null ? !tenant.getId().equals(tenantId) : Long.valueOf(1).equals(tenant.getObTenantId())) {
                continue;
            }
            var operator = operatorFactory.createTenantObOperator(tenant);
            // Builds one entry per index, grouped by (schema, table) into index name to its column
            // list in index order. The trailing comma makes startsWith compare whole column names:
            // a, is a prefix of a,b, but not of ab,.
            Map<List<String>, Map<String, String>> indexes = operator.queryForList("SELECT s.TABLE_SCHEMA, "
                    + "s.TABLE_NAME, s.INDEX_NAME, GROUP_CONCAT(s.COLUMN_NAME ORDER BY s.SEQ_IN_INDEX) AS COLUMNS FROM "
                    + "information_schema.STATISTICS s GROUP BY s.TABLE_SCHEMA, s.TABLE_NAME, s.INDEX_NAME").stream()
                    .collect(Collectors.groupingBy(r -> List.of(String.valueOf(r.get("TABLE_SCHEMA")),
                            String.valueOf(r.get("TABLE_NAME"))), Collectors.toMap(r -> String.valueOf(
                                    r.get("INDEX_NAME")), r -> String.valueOf(r.get("COLUMNS")) + ",")));
            // STATISTICS has one row per indexed column, so a unique index appears here once per
            // column. No index in this list is ever reported.
            List<String> unique = operator.query("SELECT CONCAT_WS('.', TABLE_SCHEMA, TABLE_NAME, INDEX_NAME) FROM "
                    + "information_schema.STATISTICS WHERE NON_UNIQUE = 0", String.class);
            indexes.forEach((table, byName) -> byName.forEach((name, columns) -> {
                // An index is reported when another index of the same table begins with the same
                // columns and is either longer, or equal with a name that sorts earlier. For
                // example, idx_a (a,) against idx_ab (a,b,) reports idx_a. Two copies k1 and k2 of
                // (a,b,) report only k2, so one of each identical pair is kept.
                if (!unique.contains(String.join(".", table) + "." + name) && byName.entrySet().stream().anyMatch(
                        o -> !o.getKey().equals(name) && o.getValue().startsWith(columns)
                        && (o.getValue().length() > columns.length() || o.getKey().compareTo(name) < 0))) {
                    advices.add(new SchemaAdvice(tenant.getId(), table.get(0), table.get(1), "REDUNDANT_INDEX", name,
                            "drop index " + name + ": its columns lead another index"));
                }
            }));
            // Each base table outside the listed system schemas that has no index named PRIMARY
            // gets a NO_PRIMARY_KEY advice.
            for (Map<String, Object> row : operator.queryForList("SELECT TABLE_SCHEMA, TABLE_NAME FROM "
                    + "information_schema.TABLES t WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA NOT IN "
                    + "('information_schema', 'mysql', 'oceanbase', 'INFORMATION_SCHEMA') AND NOT EXISTS (SELECT 1 FROM "
                    + "information_schema.STATISTICS s WHERE s.TABLE_SCHEMA = t.TABLE_SCHEMA AND s.TABLE_NAME = "
                    + "t.TABLE_NAME AND s.INDEX_NAME = 'PRIMARY')")) {
                advices.add(new SchemaAdvice(tenant.getId(), String.valueOf(row.get("TABLE_SCHEMA")), String.valueOf(
                        row.get("TABLE_NAME")), "NO_PRIMARY_KEY", null, "add a primary key"));
            }
        }
        return advices;
    }

    /**
     * INDEX: the plan of its most run plan scans a table (no index takes its filter), with the filter's columns;
     * REWRITE: it selects every column.
     */
    public List<SqlAdvice> getSqlAdvices(Long clusterId, Long tenantId, String dbName, Long obDbId, String sqlId,
            AdviceType type, OffsetDateTime startTime, OffsetDateTime endTime) {
        // The stored text is required: without it a NotFoundException is thrown before any plan is
        // read.
        String text = textRepository.findByClusterIdAndTenantIdAndSqlId(clusterId, tenantId, sqlId).map(
                SqlTextEntity::getSqlText).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "SQL "
                        + sqlId));
        List<SqlAdvice> advices = new ArrayList<>();
        // Only the first plan that topPlan returns in the time range is explained. No plan or no
        // explain leaves an empty string, so no INDEX advice is made.
        String explain = planRawStatService.topPlan(QueryTopPlanParam.builder().clusterId(clusterId).tenantId(tenantId)
                .sqlId(sqlId).startTime(startTime).endTime(endTime).build()).stream().findFirst().flatMap(plan ->
                        planExplainService.getOptionalPlanExplainByVersion(QueryPlanExplainParam.builder()
                                .clusterId(clusterId).tenantId(tenantId).uid(plan.getPlanUid()).build()))
                .map(PlanExplain::getExplain).orElse("");
        // Captures everything after the first where, across line breaks and in any case, including
        // any ORDER BY that follows.
        Matcher filter = Pattern.compile("(?is)\\bwhere\\s+(.*)").matcher(text);
        if (explain.contains("tableScan") && filter.find()) {
            // Takes the word before each =, <, >, in or like, once each in first-seen order: a = 1
            // and b in (2) and a > 0 gives a, b.
            String columns = Pattern.compile("(\\w+)\\s*(=|<|>|\\bin\\b|\\blike\\b)").matcher(filter.group(1))
                    .results().map(m -> m.group(1)).distinct().collect(Collectors.joining(", "));
            advices.add(new SqlAdvice(AdviceType.INDEX, sqlId, "the plan scans the table", "create an index on ("
                    + columns + ")"));
        }
        // Matches only when the text, after leading blanks, begins with select * in any case;
        // select a, * from t does not match.
        if (text.matches("(?is)\\s*select\\s+\\*.*")) {
            advices.add(new SqlAdvice(AdviceType.REWRITE, sqlId, "it selects every column", "name the columns used"));
        }
        // A null type keeps both kinds of advice.
        return advices.stream().filter(a -> type == null || a.getType() == type).toList();
    }
}
