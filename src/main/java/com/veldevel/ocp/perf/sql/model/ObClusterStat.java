package com.veldevel.ocp.perf.sql.model;

import lombok.Data;

/** A cluster's SQL of the range. */
@Data
public class ObClusterStat {

    private Long clusterId;
    private String clusterName;
    /**
     * Number of SQLs; executions, failCount and totalElapsedTime are totals over their runs.
     */
    private int sqlCount;
    private long executions;
    private long failCount;
    private long totalElapsedTime;
}
