package com.veldevel.ocp.diagnosis.model;

import com.veldevel.ocp.diagnosis.enums.AnomalyEvent;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;

import java.util.List;

import lombok.Data;

/** The SQL behind an anomaly of a server, the most to blame first, and what was found. */
@Data
public class RootCause {

    private AnomalyEvent event;

    private String serverIp;

    private String description;

    /**
     * Order matters: the first entry is the SQL most to blame.
     */
    private List<SqlAuditStatSummary> sqls;
}
