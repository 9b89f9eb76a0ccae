package com.veldevel.ocp.obops.tenant.model.deadlock;

import java.time.OffsetDateTime;

import lombok.Data;

/** One transaction of a deadlock cycle: who waits for what, and its statement. */
@Data
public class DeadLock {

    private Long eventId;

    private String svrIp;

    private OffsetDateTime reportTime;

    /**
     * This transaction's place in a cycle of cycleSize transactions.
     */
    private Integer cycleIdx;

    private Integer cycleSize;

    private String role;

    private String visitor;

    private String object;

    private String sqlText;
}
