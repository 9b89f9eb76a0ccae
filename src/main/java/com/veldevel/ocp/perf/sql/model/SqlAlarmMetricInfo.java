package com.veldevel.ocp.perf.sql.model;

import lombok.Data;

/** A SQL's figures of the range, and whether it meets the condition of the asked SQL type. */
@Data
public class SqlAlarmMetricInfo {

    private Long tenantId;
    private String sqlId;
    private String sqlText;
    private long executions;
    /**
     * Average elapsed time per execution over the range.
     */
    private double avgElapsedTime;
    private long failCount;
    private boolean alarm;
}
