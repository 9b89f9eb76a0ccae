package com.veldevel.ocp.diagnosis.model;

import lombok.Data;

/** Sessions now, those running a statement active. */
@Data
public class ClusterStatSessionStat {

    /**
     * Both counts are primitive ints, so an unset value reads 0, never null.
     */
    private Long clusterId;
    private int sessionCount;
    private int activeSessionCount;
}
