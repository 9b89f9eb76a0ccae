package com.veldevel.ocp.diagnosis.model;

import lombok.Data;

/** A tenant's sessions now, those running a statement, and its deadlocks. */
@Data
public class TenantSessionStat {

    /**
     * The three counts are primitive ints, so a tenant with no data reports 0.
     */
    private Long tenantId;
    private String tenantName;
    private int sessionCount;
    private int activeSessionCount;
    private int deadlockCount;
}
