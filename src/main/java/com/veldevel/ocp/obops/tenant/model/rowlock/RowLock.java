package com.veldevel.ocp.obops.tenant.model.rowlock;

import lombok.Data;

/**
 * A lock of a tenant's open transaction (GV$OB_LOCKS): held (lockMode) or awaited (requestMode) on the object
 * (id1: a table, or for a wait the holding transaction), with the session and the statement it runs.
 */
@Data
public class RowLock {

    private Long sessionId;

    private Long transId;

    private String type;

    private String id1;

    private String lockMode;

    private String requestMode;

    private Boolean block;

    private String sqlText;
}
