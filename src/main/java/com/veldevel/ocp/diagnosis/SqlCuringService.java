package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.alarm.OcpAlarmEventServiceImpl;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Finds the SQL that needs curing: in the last interval, run at least the set number of times with an average
 * elapsed time past the slow threshold. Each is raised as a sql_curing alarm, ended when it is no longer so.
 */
@Service
public class SqlCuringService {

    @Autowired
    private OcpAlarmEventServiceImpl alarmEventService;
    @Autowired
    private SqlAuditRawStatService rawStatService;
    @Value("${ocp.scheduled.sql-cure.interval.seconds:60}")
    private long intervalSeconds;
    @Value("${ocp.perf.sql.cure.min-executions:10}")
    private long minExecutions;
    @Value("${ocp.perf.sql.slow-threshold-micros:1000000}")
    private long slowThresholdMicros;

    public void inspect(ObClusterOverviewEntity cluster) {
        // One fixed now gives both ends of the window: the last intervalSeconds.
        OffsetDateTime now = OffsetDateTime.now();
        alarmEventService.collect(List.of(cluster), "sql_curing", 2, "SQL to cure", tenant -> rawStatService.topSql(
                QueryTopSqlParam.builder().clusterId(cluster.getId()).tenantId(tenant.getId()).startTime(now
                        .minusSeconds(intervalSeconds)).endTime(now).filterExpression("executions >= " + minExecutions
                                + " and avgElapsedTime >= " + slowThresholdMicros).build()).stream().collect(
                                        Collectors.toMap(s -> "sql=" + s.getSqlId(), s -> s.getExecutions()
                                                + " executions, " + (long) s.getAvgElapsedTime() + " us each",
                                                (a, b) -> a)));
    }
}
