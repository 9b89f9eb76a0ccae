package com.veldevel.ocp.perf.sql.model;

import java.util.List;

import lombok.Data;

/** The same plan on each server. */
@Data
public class PlanStatGroup {

    private Long planId;

    private long executions;

    /**
     * One detail per server that ran this planId.
     */
    private List<PlanStatDetail> plans;
}
