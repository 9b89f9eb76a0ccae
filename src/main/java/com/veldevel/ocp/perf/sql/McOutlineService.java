/*
 * Creates, drops and lists a tenant's outlines and records each create and drop. createOutline
 * checks its input, runs CREATE OUTLINE through a tenant operator and saves a history row.
 * dropOutline finds the outline through getOutline, runs DROP OUTLINE with the name found and
 * saves a history row. getOutline reads CDB_OB_OUTLINES through a cluster operator and can attach
 * a day of execution stats. History is saved after the statement, so a statement that throws
 * leaves no history row.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.perf.OutlineHistoryEntity;
import com.veldevel.ocp.core.metadb.repo.perf.OutlineHistoryRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.common.Beans;
import com.veldevel.ocp.perf.sql.diag.model.Outline;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Outlines of a tenant's SQL: CREATE OUTLINE otl_<sqlId> ON '<sqlId>' USING HINT <hint> and DROP OUTLINE in the
 * tenant, read from CDB_OB_OUTLINES; each change kept in the outline history with its database.
 */
@Service
public class McOutlineService {

    @Autowired
    private SystemRootObOperatorFactory operatorFactory;
    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private OutlineHistoryRepository historyRepository;
    @Autowired
    private SqlAuditRawStatService rawStatService;

    public void createOutline(Long clusterId, Long tenantId, String dbName, String hint, String sqlId) {
        ExceptionUtils.illegalArgs(sqlId.matches("[0-9A-Fa-f]+") && hint.matches("/\\*\\+[^*]*\\*/"),
                "a SQL id and one hint");
        ObTenantEntity tenant = tenantRepository.nullSafeGet(clusterId, tenantId);
        // Only the name is lowercased; the ON clause keeps the id's case. sqlId "A1B2" gives
        // outline otl_a1b2 on 'A1B2'.
        String name = "otl_" + sqlId.toLowerCase();
        operatorFactory.createTenantObOperator(tenant).execute("CREATE OUTLINE " + name + " ON '" + sqlId + "' USING HINT " + hint);
        history(tenant, dbName, name, sqlId, hint, "CREATE");
    }

    public void dropOutline(Long clusterId, Long tenantId, String dbName, String sqlId) {
        ObTenantEntity tenant = tenantRepository.nullSafeGet(clusterId, tenantId);
        // Passing false skips the perf lookup. If several rows match, for example a null dbName
        // with the same SQL in two databases, the first row returned is the one dropped.
        Outline outline = getOutline(clusterId, tenantId, dbName, sqlId, false).stream().findFirst().orElseThrow(() ->
                new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "outline of SQL " + sqlId));
        operatorFactory.createTenantObOperator(tenant).execute("DROP OUTLINE " + outline.getOutlineName());
        // History gets the caller's dbName, which may be null or differ from the outline's
        // database, and the hint as read from the view.
        history(tenant, dbName, outline.getOutlineName(), sqlId, outline.getHint(), "DROP");
    }

    /** With perf data: the SQL's executions and average elapsed time of the last day. */
    public List<Outline> getOutline(Long clusterId, Long tenantId, String dbName, String sqlId,
            Boolean attachPerfData) {
        ObTenantEntity tenant = tenantRepository.nullSafeGet(clusterId, tenantId);
        // Each filter is bound twice so that a null argument turns it off. A null dbName matches
        // every database; a given one matches that database or an empty DATABASE_NAME. A null
        // sqlId matches every SQL. Rows are filtered by the tenant's OB-side id, not its metadb
        // id.
        List<Map<String, Object>> rows = operatorFactory.createObOperator(clusterId).queryForList("SELECT "
                + "DATABASE_NAME, OUTLINE_NAME, SQL_ID, OUTLINE_CONTENT, GMT_CREATE FROM CDB_OB_OUTLINES WHERE TENANT_ID "
                + "= ? AND (? IS NULL OR DATABASE_NAME IN (?, '')) AND (? IS NULL OR SQL_ID = ?)", tenant.getObTenantId(),
                dbName, dbName, sqlId, sqlId);
        // Taken once so every outline is measured over the same last 24 hours.
        OffsetDateTime now = OffsetDateTime.now();
        return rows.stream().map(row -> {
            Outline outline = new Outline();
            // The metadb tenant id from the call, not the OB tenant id used in the query.
            outline.setTenantId(tenantId);
            outline.setDbName((String) row.get("DATABASE_NAME"));
            outline.setOutlineName((String) row.get("OUTLINE_NAME"));
            outline.setSqlId((String) row.get("SQL_ID"));
            outline.setHint((String) row.get("OUTLINE_CONTENT"));
            // GMT_CREATE is read as a Timestamp and given the JVM's default zone offset.
            outline.setCreateTime(((Timestamp) row.get("GMT_CREATE")).toInstant().atZone(ZoneId.systemDefault())
                    .toOffsetDateTime());
            if (Boolean.TRUE.equals(attachPerfData)) {
                // For each outline, the tenant's rows for the whole day are fetched again, kept
                // only for its SQL id, and then summed.
                SqlAuditStatSummary sum = SqlAuditRawStatService.sum(rawStatService.rows(clusterId, tenantId,
                        now.minusDays(1), now, null).stream().filter(r -> outline.getSqlId().equals(r.getSqlId()))
                        .toList());
                outline.setExecutions(sum.getExecutions());
                outline.setAvgElapsedTime(sum.getAvgElapsedTime());
            }
            return outline;
        }).toList();
    }

    public List<Outline> getOutlineHistory(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime) {
        // Ordered by id; Between in a derived query includes both ends.
        return historyRepository.findByClusterIdAndCreateTimeBetweenOrderById(clusterId, startTime, endTime).stream()
                .map(h -> Beans.copy(h, new Outline())).toList();
    }

    private void history(ObTenantEntity tenant, String dbName, String name, String sqlId, String hint,
            String operation) {
        OutlineHistoryEntity history = new OutlineHistoryEntity();
        // The cluster id is taken from the tenant row, not from the caller.
        history.setClusterId(tenant.getObClusterId());
        history.setTenantId(tenant.getId());
        history.setDbName(dbName);
        history.setOutlineName(name);
        history.setSqlId(sqlId);
        history.setHint(hint);
        history.setOperation(operation);
        history.setCreateTime(OffsetDateTime.now());
        historyRepository.save(history);
    }
}
