/*
 * Lombok holder of one lock row: session, transaction, held and requested modes, block flag,
 * statement.
 */
package com.veldevel.ocp.obops.tenant.model.rowlock;

import lombok.Data;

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
