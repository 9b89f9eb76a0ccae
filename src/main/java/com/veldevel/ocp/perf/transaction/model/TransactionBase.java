package com.veldevel.ocp.perf.transaction.model;

import java.time.OffsetDateTime;

import lombok.Data;

/** An open transaction: its hash (tenant and session), since when it is open, how long, its redo log size. */
@Data
public class TransactionBase {

    private String transHash;

    private Long sessionId;

    private OffsetDateTime startTime;

    /**
     * In milliseconds; a primitive, so it reads 0 rather than null when unset.
     */
    private long durationMs;

    private double logSizeBytes;
}
