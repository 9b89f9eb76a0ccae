/*
 * Open transactions summed over tenants; zero when the cluster is not RUNNING.
 */
package com.veldevel.ocp.diagnosis.model;

import lombok.Data;

/** Transactions open now. */
@Data
public class ClusterStatTransactionStat {

    private Long clusterId;
    private int transactionCount;
}
