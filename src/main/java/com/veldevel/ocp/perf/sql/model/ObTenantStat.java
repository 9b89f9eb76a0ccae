package com.veldevel.ocp.perf.sql.model;

import lombok.Data;

/** A tenant's SQL of the range. */
@Data
public class ObTenantStat {

    private Long tenantId;
    private String tenantName;
    /**
     * Number of SQLs; executions, failCount and totalElapsedTime are totals over their runs.
     */
    private int sqlCount;
    private long executions;
    private long failCount;
    private long totalElapsedTime;
}
