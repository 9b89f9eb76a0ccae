/*
 * A cluster's identity, version, status text, and tenant and server row counts.
 */
package com.veldevel.ocp.diagnosis.model;

import lombok.Data;

@Data
public class ClusterStatClusterInfoStat {

    private Long clusterId;
    private String clusterName;
    private String obVersion;
    private String status;
    private int tenantCount;
    private int serverCount;
}
