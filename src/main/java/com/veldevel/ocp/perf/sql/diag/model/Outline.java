package com.veldevel.ocp.perf.sql.diag.model;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * An outline binding a SQL to the plan of a hint; in the history also the operation (CREATE or DROP). Executions and
 * average elapsed time (microseconds) of the day, when asked.
 */
@Data
public class Outline {

    private Long tenantId;

    private String dbName;

    private String outlineName;

    private String sqlId;

    private String hint;

    private OffsetDateTime createTime;

    /**
     * Set only in history entries.
     */
    private String operation;

    /**
     * Null unless the day's statistics were asked for.
     */
    private Long executions;

    private Double avgElapsedTime;
}
