/*
 * Finds the SQLs that have statistics rows in a time window but no stored text. It loads the
 * statistics rows through rawStatService and fetches the texts for their sqlIds in one repository
 * call. It then keeps the rows whose tenant and sqlId have no text and reduces them to distinct
 * keys.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.entity.SqlAuditStatKey;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlTextRepository;
import com.veldevel.ocp.perf.sql.param.QuerySqlTextMissingParam;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Checks of the collection pipeline. */
@Service
public class SqlStatDebugService {

    @Autowired
    private SqlAuditRawStatService rawStatService;
    @Autowired
    private SqlTextRepository textRepository;

    /** The SQLs with statistics on the day (yyyy-MM-dd) but no text. */
    public List<SqlAuditStatKey> sqlTextMissing(QuerySqlTextMissingParam p) {
        // without a date, every day up to today
        LocalDate day = p.getDate() == null ? LocalDate.EPOCH : LocalDate.parse(p.getDate());
        // The window runs from the start of the given day to the start of the next day, in the
        // system time zone. Without a date it runs from the epoch to the start of tomorrow, and a
        // date not in ISO yyyy-MM-dd form makes LocalDate.parse throw.
        LocalDate end = p.getDate() == null ? LocalDate.now().plusDays(1) : day.plusDays(1);
        // With no server given it passes null rather than a one-element set.
        List<SqlAuditStatEntity> rows = rawStatService.rows(p.getClusterId(), p.getTenantId(), day.atStartOfDay(
                ZoneId.systemDefault()).toOffsetDateTime(), end.atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime(),
                p.getServerId() == null ? null : Set.of(p.getServerId()));
        // The texts are looked up by cluster and sqlId only, so the tenant is matched through a
        // key of tenantId and sqlId joined as strings: tenant 1001 with sqlId "ABC" gives
        // "1001ABC".
        Set<String> texts = textRepository.findByClusterIdAndSqlIdIn(p.getClusterId(), rows.stream().map(
                SqlAuditStatEntity::getSqlId).collect(Collectors.toSet())).stream().map(t -> t.getTenantId() + t
                        .getSqlId()).collect(Collectors.toSet());
        // Rows with the same cluster, tenant, sqlId and database collapse to one key through
        // distinct, and a null limit means no limit.
        return rows.stream().filter(r -> !texts.contains(r.getTenantId() + r.getSqlId())).map(r -> new SqlAuditStatKey(
                r.getClusterId(), r.getTenantId(), r.getSqlId(), r.getDbName())).distinct().limit(p.getLimit() == null
                        ? Long.MAX_VALUE : p.getLimit()).toList();
    }
}
