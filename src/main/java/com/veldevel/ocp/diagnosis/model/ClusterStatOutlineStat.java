package com.veldevel.ocp.diagnosis.model;

import lombok.Data;

/** Outlines created or dropped in the last day. */
@Data
public class ClusterStatOutlineStat {

    /**
     * An int count reads 0, not null, until it is set.
     */
    private Long clusterId;
    private int outlineCount;
}
