package com.veldevel.ocp.perf.awr.model;

import com.veldevel.ocp.perf.event.center.model.AnomalyEventDTO;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/** A tenant between two snapshots: its top SQL, slow SQL and the cluster's anomalies. */
@Data
public class DiagnosisResult {

    private Long taskId;
    /**
     * The range that the top SQL, slow SQL and anomalies were taken over.
     */
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private List<SqlAuditStatSummary> topSql;
    private List<SqlAuditStatSummary> slowSql;
    private List<AnomalyEventDTO> anomalies;
}
