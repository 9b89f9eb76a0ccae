package com.veldevel.ocp.common.lang.function;

import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/** Runs code whose failure must not disturb the caller. */
@Slf4j
public final class Safety {

    private Safety() {}

    /** Returns the supplier's value; a null value or any exception (logged) gives an empty Optional. */
    public static <T> Optional<T> safeExecute(Supplier<T> supplier) {
        // Catches Exception but not Error. Only the message is logged, not the stack trace.
        try {
            return Optional.ofNullable(supplier.get());
        } catch (Exception ex) {
            log.warn("safe execute failed, reason:{}", ex.getMessage());
            return Optional.empty();
        }
    }
}
