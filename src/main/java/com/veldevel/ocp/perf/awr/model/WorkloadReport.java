package com.veldevel.ocp.perf.awr.model;

import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;

import java.util.List;

import lombok.Data;

/** Between two snapshots: how much each statistic grew per tenant and server, and the top SQL. */
@Data
public class WorkloadReport {

    /**
     * Which cluster and snapshot range the report covers, and when it was made.
     */
    private WorkloadReportDescription description;
    private List<TopMetricValues> metrics;
    private List<SqlAuditStatSummary> topSql;
}
