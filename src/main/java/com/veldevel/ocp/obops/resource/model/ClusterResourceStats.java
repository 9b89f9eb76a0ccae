package com.veldevel.ocp.obops.resource.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A cluster's capacity and assignment, summed over its servers. */
@Data
@EqualsAndHashCode(callSuper = true)
public class ClusterResourceStats extends ResourceStats {

    private Long clusterId;

    private String clusterName;

    /**
     * These counts cover the whole cluster; the inherited resource figures are sums over its
     * servers.
     */
    private Integer serverCount;

    private Integer tenantCount;
}
