package com.veldevel.ocp.perf.transaction.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A transaction and the statement its session runs now; open: whether it still is. */
@Data
@EqualsAndHashCode(callSuper = true)
public class Transaction extends TransactionBase {

    /**
     * Equality and hash code also compare the inherited fields.
     */
    private String lastStatement;

    private boolean open;
}
