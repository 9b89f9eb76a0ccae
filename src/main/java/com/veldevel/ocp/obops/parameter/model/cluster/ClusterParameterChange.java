package com.veldevel.ocp.obops.parameter.model.cluster;

import java.time.OffsetDateTime;

import lombok.Data;

/** A parameter set on the cluster, by whom and when. */
@Data
public class ClusterParameterChange {

    private Long id;
    private Long clusterId;
    private String name;
    /**
     * Null for a cluster-wide set, else the tenant name or ip:port that was given.
     */
    private String target;
    private String oldValue;
    private String newValue;
    private String operator;
    private OffsetDateTime changeTime;
}
