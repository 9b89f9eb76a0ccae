package com.veldevel.ocp.diagnosis.model;

import lombok.Data;

/** The cluster's SQL of the last hour. */
@Data
public class ClusterStatSqlStat {

    /**
     * executions is a long because run totals can pass the int limit of 2,147,483,647.
     */
    private Long clusterId;
    private int sqlCount;
    private long executions;
    private int slowSqlCount;
    private int failedSqlCount;
}
