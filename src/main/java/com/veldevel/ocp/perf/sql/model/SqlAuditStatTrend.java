package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;

import lombok.Data;

/** Executions in one period of the collection. */
@Data
public class SqlAuditStatTrend {

    private OffsetDateTime time;

    /**
     * The figures cover this one period, not the whole range.
     */
    private long executions;

    private long failCount;

    private double avgElapsedTime;

    private long maxElapsedTime;
}
