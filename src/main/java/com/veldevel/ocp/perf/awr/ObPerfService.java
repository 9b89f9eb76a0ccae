package com.veldevel.ocp.perf.awr;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.perf.awr.entity.AwrSnapshotEntity;
import com.veldevel.ocp.perf.awr.model.DiagnosisParam;
import com.veldevel.ocp.perf.awr.model.DiagnosisResult;
import com.veldevel.ocp.perf.awr.monitordb.repository.AwrSnapshotRepository;
import com.veldevel.ocp.perf.event.center.EventCenterService;
import com.veldevel.ocp.perf.event.center.param.QueryAnomalyEventParam;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.SqlAuditSampleService;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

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
        AwrSnapshotEntity start = snapshot(p.getStartSnapshotId());
        AwrSnapshotEntity end = snapshot(p.getEndSnapshotId());
        ExceptionUtils.illegalArgs(p.getClusterId().equals(start.getClusterId()) && p.getClusterId().equals(
                end.getClusterId()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "snapshots of another cluster");
        DiagnosisResult result = new DiagnosisResult();
        result.setTaskId(p.getTaskId());
        result.setStartTime(start.getSnapshotTime());
        result.setEndTime(end.getSnapshotTime());
        QueryTopSqlParam.Builder query = QueryTopSqlParam.builder().clusterId(p.getClusterId()).tenantId(p.getTenantId())
                .startTime(start.getSnapshotTime()).endTime(end.getSnapshotTime()).sqlTextLength(p.getSqlTextLength());
        result.setTopSql(rawStatService.topSql(query.limit(p.getTopSqlLimit() == null ? 10 : p.getTopSqlLimit())
                .build()));
        result.setSlowSql(sampleService.slowSql(query.limit(p.getSlowSqlLimit() == null ? 10 : p.getSlowSqlLimit())
                .build()));
        result.setAnomalies(eventCenterService.listClusterAnomalyEvent(QueryAnomalyEventParam.builder().clusterId(
                p.getClusterId()).startTime(start.getSnapshotTime()).endTime(end.getSnapshotTime()).build()));
        return result;
    }

    private AwrSnapshotEntity snapshot(Long id) {
        return snapshotRepository.findById(id).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                "snapshot " + id));
    }
}
