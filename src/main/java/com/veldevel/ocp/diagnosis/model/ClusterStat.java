package com.veldevel.ocp.diagnosis.model;

import lombok.Data;

/** A cluster's diagnosis overview: each slice as its own route answers it. */
@Data
public class ClusterStat {

    /**
     * Each slice also carries its own clusterId, set to this same value.
     */
    private Long clusterId;
    private String clusterName;
    private ClusterStatClusterInfoStat clusterInfo;
    private ClusterStatSqlStat sql;
    private ClusterStatNewSqlStat newSql;
    private ClusterStatTransactionStat transaction;
    private ClusterStatSessionStat session;
    private ClusterStatOutlineStat outline;
}
