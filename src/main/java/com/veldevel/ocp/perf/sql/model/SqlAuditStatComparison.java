package com.veldevel.ocp.perf.sql.model;

import lombok.Data;

/** A SQL in the range and in the baseline; either side null where it did not run. */
@Data
public class SqlAuditStatComparison {

    private String sqlId;

    private String dbName;

    private String sqlText;

    private SqlAuditStatSummary current;

    /**
     * Check both sides for null before comparing their fields.
     */
    private SqlAuditStatSummary baseline;
}
