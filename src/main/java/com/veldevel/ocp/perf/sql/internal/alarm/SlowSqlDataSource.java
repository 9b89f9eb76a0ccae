/*
 * For each tenant, builds a map from "sql=<sqlId>" to a message made from that tenant's SLOW
 * samples of the last interval. It passes this function to the alarm event service's collect,
 * together with the clusters and the slow_sql labels.
 */
package com.veldevel.ocp.perf.sql.internal.alarm;

import com.veldevel.ocp.alarm.OcpAlarmEventServiceImpl;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.perf.sql.SqlAuditSampleService;
import com.veldevel.ocp.perf.sql.model.SqlAuditSample;
import com.veldevel.ocp.perf.sql.param.QuerySqlAuditSampleParam;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/** Raises a slow_sql alarm per SQL of a tenant with slow executions in the last interval; ends it when none. */
@Component
public class SlowSqlDataSource {

    @Autowired
    private OcpAlarmEventServiceImpl alarmEventService;
    @Autowired
    private SqlAuditSampleService sampleService;
    /**
     * Length of the look-back window in seconds; it is 60 when the property is unset.
     */
    @Value("${ocp.scheduled.collect-slow-sql.interval.seconds:60}")
    private long intervalSeconds;

    public void collect(List<ObClusterOverviewEntity> clusters, OffsetDateTime now) {
        // Pageable.unpaged() fetches every sample of the window. Grouping by SQL id first means
        // toMap never meets a duplicate key. Three samples of SQL A lasting 1200, 5000 and 800 us
        // give "sql=A" -> "3 slow executions, the longest 5000 us".
        alarmEventService.collect(clusters, "slow_sql", 3, "Slow SQL", tenant -> sampleService.listSqlAuditSamples(
                QuerySqlAuditSampleParam.builder().clusterId(tenant.getObClusterId()).tenantId(tenant.getId())
                        .cause("SLOW").startTime(now.minusSeconds(intervalSeconds)).endTime(now).pageable(
                                Pageable.unpaged()).build()).stream().collect(Collectors.groupingBy(s -> "sql=" + s
                                        .getSqlId())).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                                                e -> e.getValue().size() + " slow executions, the longest "
                                                        + e.getValue().stream().mapToLong(SqlAuditSample::getElapsedTime)
                                                        .max().orElse(0) + " us")));
    }
}
