/*
 * Gives the SQL figures of the range for the listed tenants of one cluster, each marked with
 * whether it meets the alarm rule picked by sqlType. Summaries come from
 * SqlAuditRawStatService.topSql, one call per tenant. They can be narrowed to given SQL ids and,
 * when isAlarm is true, to the alarming ones.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.perf.sql.model.SqlAlarmMetricInfo;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.param.BatchQuerySqlAlarmMetricRequest;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The SQL figures of the range of some tenants of a cluster for alarm evaluation. A SQL alarms by its type: TOP any,
 * SLOW from ocp.perf.sql.slow-threshold-micros on average, FAILED with failures; isAlarm keeps only those.
 */
@Service
public class SqlAlarmMetricService {

    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private SqlAuditRawStatService rawStatService;
    @Value("${ocp.perf.sql.slow-threshold-micros:1000000}")
    private long slowThresholdMicros;

    public List<SqlAlarmMetricInfo> getSqlMetricForAlarm(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime, String sqlType, BatchQuerySqlAlarmMetricRequest param, Boolean isAlarm) {
        // The type is matched case-insensitively through toUpperCase. Any type but TOP, SLOW or
        // FAILED gets null and fails the illegalArgs check below.
        Predicate<SqlAuditStatSummary> alarms = Map.<String, Predicate<SqlAuditStatSummary>>of("TOP", s -> true,
                "SLOW", s -> s.getAvgElapsedTime() >= slowThresholdMicros, "FAILED", s -> s.getFailCount() > 0)
                .get(sqlType.toUpperCase());
        ExceptionUtils.illegalArgs(alarms != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "sqlType " + sqlType);
        List<SqlAlarmMetricInfo> infos = new ArrayList<>();
        for (Long tenantId : param.getTenantIds()) {
            tenantRepository.nullSafeGet(clusterId, tenantId);
            // No SQL id filter goes into the query; the ids are checked on each returned summary.
            for (SqlAuditStatSummary sql : rawStatService.topSql(QueryTopSqlParam.builder().clusterId(clusterId)
                    .tenantId(tenantId).startTime(startTime).endTime(endTime).build())) {
                boolean alarm = alarms.test(sql);
                // A null or empty id list keeps every SQL. isAlarm true keeps only alarming SQL,
                // while false or null keeps all, each with its flag. Example: under FAILED with
                // isAlarm true, a SQL without failures is skipped.
                if ((param.getSqlIds() == null || param.getSqlIds().isEmpty() || param.getSqlIds().contains(
                        sql.getSqlId())) && (alarm || !Boolean.TRUE.equals(isAlarm))) {
                    SqlAlarmMetricInfo info = new SqlAlarmMetricInfo();
                    // Copies the properties the summary and the info share by name and type,
                    // before tenant and flag are set.
                    BeanUtils.copyProperties(sql, info);
                    info.setTenantId(tenantId);
                    info.setAlarm(alarm);
                    infos.add(info);
                }
            }
        }
        return infos;
    }
}
