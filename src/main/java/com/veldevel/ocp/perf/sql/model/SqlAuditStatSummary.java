package com.veldevel.ocp.perf.sql.model;

import lombok.Data;

/** The executions of a SQL in a time range, summed; times in microseconds. sqlIdCount: the SQLs merged in. */
@Data
public class SqlAuditStatSummary {

    private String sqlId;

    private String dbName;

    private String userName;

    private String sqlText;

    private Boolean inner;

    private long executions;

    private long failCount;

    private long totalElapsedTime;

    /**
     * totalElapsedTime over executions; for example, 3 runs totalling 900 us give 300.
     */
    private double avgElapsedTime;

    private long maxElapsedTime;

    private long affectedRows;

    private long returnRows;

    /**
     * 1 for a single SQL, and more when SQLs of one digest are summed as one.
     */
    private int sqlIdCount;
}
