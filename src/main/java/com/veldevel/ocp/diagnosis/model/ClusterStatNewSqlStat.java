package com.veldevel.ocp.diagnosis.model;

import lombok.Data;

/** SQL first seen in the last hour. */
@Data
public class ClusterStatNewSqlStat {

    private Long clusterId;
    /**
     * Summed over the cluster's tenants, so a SQL new in two tenants counts twice.
     */
    private int newSqlCount;
}
