/*
 * Builds one DiagnosisResult for a snapshot range. It resolves the two snapshots to times, then
 * asks three services for top SQL, slow SQL and the cluster's anomaly events over those times. The
 * result carries the task id and the range.
 */
package com.veldevel.ocp.perf.awr;

import com.veldevel.ocp.perf.awr.entity.AwrSnapshotEntity;
import com.veldevel.ocp.perf.awr.model.DiagnosisParam;
import com.veldevel.ocp.perf.awr.model.DiagnosisResult;
import com.veldevel.ocp.perf.awr.monitordb.repository.AwrSnapshotRepository;
import com.veldevel.ocp.perf.event.center.EventCenterService;
import com.veldevel.ocp.perf.event.center.param.QueryAnomalyEventParam;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.SqlAuditSampleService;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Diagnoses a tenant between two snapshots of its cluster: top SQL, slow SQL, anomalies (10 of each by default). */
@Service
public class ObPerfService {

    @Autowired
    private AwrSnapshotRepository snapshotRepository;
    @Autowired
    private SqlAuditRawStatService rawStatService;
    @Autowired
    private SqlAuditSampleService sampleService;
    @Autowired
    private EventCenterService eventCenterService;

    public DiagnosisResult diagnosis(DiagnosisParam p) {
        // range is expected to hold the start and end snapshot first, as in AwrDebugService.
        List<AwrSnapshotEntity> range = snapshotRepository.range(p.getClusterId(), p.getStartSnapshotId(),
                p.getEndSnapshotId());
        AwrSnapshotEntity start = range.get(0);
        AwrSnapshotEntity end = range.get(1);
        DiagnosisResult result = new DiagnosisResult();
        result.setTaskId(p.getTaskId());
        result.setStartTime(start.getSnapshotTime());
        result.setEndTime(end.getSnapshotTime());
        // One builder serves both SQL queries. It carries the cluster, tenant, times and text
        // length, and each query sets its own limit just before build.
        QueryTopSqlParam.Builder query = QueryTopSqlParam.builder().clusterId(p.getClusterId()).tenantId(p.getTenantId())
                .startTime(start.getSnapshotTime()).endTime(end.getSnapshotTime()).sqlTextLength(p.getSqlTextLength());
        // A null topSqlLimit means 10.
        result.setTopSql(rawStatService.topSql(query.limit(p.getTopSqlLimit() == null ? 10 : p.getTopSqlLimit())
                .build()));
        // Same default of 10 for slow SQL, applied independently of the top-SQL limit.
        result.setSlowSql(sampleService.slowSql(query.limit(p.getSlowSqlLimit() == null ? 10 : p.getSlowSqlLimit())
                .build()));
        // Anomalies are asked for by cluster and time only; the tenant is not passed.
        result.setAnomalies(eventCenterService.listClusterAnomalyEvent(QueryAnomalyEventParam.builder().clusterId(
                p.getClusterId()).startTime(start.getSnapshotTime()).endTime(end.getSnapshotTime()).build()));
        return result;
    }
}
