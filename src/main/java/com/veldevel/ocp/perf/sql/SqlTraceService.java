/*
 * Resolves one execution by trace id and sqlId. It first queries GV$OB_SQL_AUDIT live through the
 * cluster's root operator and returns the first row found. If the audit has no row, it falls back
 * to the kept samples through sampleService.find, matches the traceId in memory, and looks up the
 * server's IP in the server repository. Either way, a NotFoundException is thrown when neither
 * source has the execution.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.perf.sql.model.SqlExecutionDetailsInfo;
import com.veldevel.ocp.perf.sql.param.QuerySqlDetailsByTraceIdParam;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/** One execution by its trace (request) id, from the cluster's SQL audit, else from the samples kept. */
@Service
public class SqlTraceService {

    @Autowired
    private SystemRootObOperatorFactory operatorFactory;
    @Autowired
    private ObServerRepository serverRepository;
    @Autowired
    private SqlAuditSampleService sampleService;

    public SqlExecutionDetailsInfo listSqlDetailsByTraceId(QuerySqlDetailsByTraceIdParam p) {
        // The ids from the param are set first, so both the live path and the sample path return
        // them.
        SqlExecutionDetailsInfo info = new SqlExecutionDetailsInfo();
        info.setTraceId(p.getTraceId());
        info.setSqlId(p.getSqlId());
        info.setServerId(p.getServerId());
        // The traceId must parse as a long, or Long.valueOf throws NumberFormatException before
        // any query runs. The loop returns on its first row, so when several servers report the
        // same request only one row is used.
        for (Map<String, Object> row : operatorFactory.createObOperator(p.getClusterId()).queryForList("SELECT SVR_IP, "
                + "DB_NAME, USER_NAME, QUERY_SQL, REQUEST_TIME, ELAPSED_TIME, RET_CODE, AFFECTED_ROWS, RETURN_ROWS "
                + "FROM GV$OB_SQL_AUDIT WHERE REQUEST_ID = ? AND SQL_ID = ?", Long.valueOf(p.getTraceId()),
                p.getSqlId())) {
            info.setServerIp((String) row.get("SVR_IP"));
            info.setDbName((String) row.get("DB_NAME"));
            info.setUserName((String) row.get("USER_NAME"));
            info.setSqlText((String) row.get("QUERY_SQL"));
            // Treats REQUEST_TIME as microseconds since the epoch and multiplies by 1000 to get
            // nanoseconds, so 1500000 becomes 1.5 s after the epoch; the result is expressed in
            // the system time zone.
            info.setRequestTime(Instant.ofEpochSecond(0, ((Number) row.get("REQUEST_TIME")).longValue() * 1000)
                    .atZone(ZoneId.systemDefault()).toOffsetDateTime());
            // Numeric columns are read through Number, so any numeric JDBC type the driver returns
            // converts to long or int.
            info.setElapsedTime(((Number) row.get("ELAPSED_TIME")).longValue());
            info.setRetCode(((Number) row.get("RET_CODE")).intValue());
            info.setAffectedRows(((Number) row.get("AFFECTED_ROWS")).longValue());
            info.setReturnRows(((Number) row.get("RETURN_ROWS")).longValue());
            return info;
        }
        // The fallback passes no database, user or time range, so it loads every sample of the SQL
        // and cause without paging before matching the traceId.
        return sampleService.find(p.getClusterId(), p.getTenantId(), p.getSqlId(), p.getCause(), p.getServerId(), null,
                null, null, null, Pageable.unpaged()).stream().filter(s -> p.getTraceId()
                        .equals(s.getTraceId())).findFirst().map(s -> {
                            // Copies every property whose name matches, overwriting the ids set at
                            // the start wherever the sample has them.
                            BeanUtils.copyProperties(s, info);
                            // The server IP is filled only when the sample's server is found;
                            // otherwise it keeps whatever value the copy left.
                            serverRepository.findById(s.getServerId()).ifPresent(sv -> info.setServerIp(sv.getIp()));
                            return info;
                        }).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "trace " + p
                                .getTraceId()));
    }
}
