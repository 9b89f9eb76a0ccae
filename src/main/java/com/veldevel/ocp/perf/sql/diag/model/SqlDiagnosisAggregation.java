package com.veldevel.ocp.perf.sql.diag.model;

import java.util.List;

import lombok.Data;

/** A suspicious SQL and the diagnoses it drew; times in microseconds. */
@Data
public class SqlDiagnosisAggregation {

    private String sqlId;
    private String dbName;
    private String sqlText;
    private long executions;
    private double avgElapsedTime;
    private long sumElapsedTime;
    /**
     * The diagnosis types drawn, e.g. SLOW and FAILED.
     */
    private List<String> diagnoses;
}
