/*
 * Picks up to five SQL summaries that best explain an anomaly event on one server. The cluster's
 * servers are narrowed to those at the given IP, and the interval is turned into offset times. The
 * SQL audit rows are summarized and ranked by fail count for SQL_FAIL and by total elapsed time
 * otherwise. The context argument is not read.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.diagnosis.enums.AnomalyEvent;
import com.veldevel.ocp.diagnosis.model.RootCause;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.time.ZoneId;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The SQL of the server in the interval that shows the anomaly most: slowest in total, or failing most. */
@Service
public class AnomalyEventRootCauseAnalysisService {

    @Autowired
    private SqlAuditRawStatService rawStatService;
    @Autowired
    private ObServerRepository serverRepository;

    public RootCause analyze(Long clusterId, String serverIp, AnomalyEvent event, Interval interval, Object context) {
        // Keeps every server of the cluster at that IP, so several servers on one host are all
        // covered.
        Set<Long> servers = serverRepository.findByObClusterIdOrderByZoneNameAscIpAsc(clusterId).stream().filter(s ->
                s.getIp().equals(serverIp)).map(s -> s.getId()).collect(Collectors.toSet());
        // The interval's ends are read in the JVM's default time zone.
        var start = interval.start().atZone(ZoneId.systemDefault()).toOffsetDateTime();
        var end = interval.end().atZone(ZoneId.systemDefault()).toOffsetDateTime();
        // For SQL_FAIL, blame is fail count; for any other event, blame is total elapsed time.
        Comparator<SqlAuditStatSummary> blame = event == AnomalyEvent.SQL_FAIL ? Comparator.comparingLong(
                SqlAuditStatSummary::getFailCount) : Comparator.comparingLong(SqlAuditStatSummary::getTotalElapsedTime);
        RootCause cause = new RootCause();
        cause.setEvent(event);
        cause.setServerIp(serverIp);
        // Ranks by blame, highest first, and keeps five. For SQL_FAIL, SQL that never failed is
        // dropped: fail counts 3, 0 and 7 give 7, then 3.
        cause.setSqls(rawStatService.summaries(rawStatService.rows(clusterId, null, start, end, servers),
                QueryTopSqlParam.builder().clusterId(clusterId).build()).stream().filter(s -> event
                        != AnomalyEvent.SQL_FAIL || s.getFailCount() > 0).sorted(blame.reversed()).limit(5).toList());
        // The description names the top-ranked SQL, or says that none qualified.
        cause.setDescription(cause.getSqls().isEmpty() ? "no SQL of the server shows it"
                : "SQL " + cause.getSqls().get(0).getSqlId() + " shows it most");
        return cause;
    }
}
