package com.veldevel.ocp.perf.sql.model;

import lombok.Data;

/** All SQL of a tenant in a time range. */
@Data
public class SqlQueryDigest {

    private long sqlCount;

    private long executions;

    private long failCount;

    private long totalElapsedTime;

    /**
     * totalElapsedTime over executions; for example, 1000 over 4 runs gives 250.
     */
    private double avgElapsedTime;
}
