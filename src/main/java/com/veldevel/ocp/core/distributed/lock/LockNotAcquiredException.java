package com.veldevel.ocp.core.distributed.lock;

/** Thrown when work guarded by a distributed lock does not run because another holder has the lock. */
public class LockNotAcquiredException extends RuntimeException {

    public LockNotAcquiredException(String lockKey) {
        // Key "global:report" gives "Lock global:report is held elsewhere, run skipped".
        super("Lock " + lockKey + " is held elsewhere, run skipped");
    }
}
