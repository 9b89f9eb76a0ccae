/*
 * Pairs a plan's uid and numeric id with its explain text.
 */
package com.veldevel.ocp.perf.sql.model;

import lombok.Data;

@Data
public class PlanExplain {

    private String planUid;

    private Long planId;

    private String explain;
}
