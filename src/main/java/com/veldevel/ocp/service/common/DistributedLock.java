package com.veldevel.ocp.service.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Runs the method only while holding the named lock shared by all servers, so one server at a time does the work. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DistributedLock {

    /**
     * Lock name. If another holder has it, the call fails with LockNotAcquiredException instead of
     * waiting.
     */
    String value();

    /** Seconds after which the lock is free again even if its holder never released it. */
    int lockAtMostFor();

    /** Seconds from the start of a run during which the lock stays taken, even if the run ends earlier. */
    int lockAtLeastFor() default 0;
}
