package com.veldevel.ocp.core.sharding.annotation;

import java.util.Collections;
import java.util.List;

/** Holds the share of the running {@link Shard} method on its thread. */
public final class ShardContext {

    /**
     * One share per thread, so concurrent jobs do not see each other's rows.
     */
    private static final ThreadLocal<List<?>> CURRENT = new ThreadLocal<>();

    private ShardContext() {}

    /** Returns this server's rows for the running job; empty outside a {@link Shard} method. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getCurrentShard() {
        List<?> shard = CURRENT.get();
        return shard == null ? Collections.emptyList() : (List<T>) shard;
    }

    /**
     * Pair with clear after the job: pooled threads are reused and would keep the share.
     */
    public static void set(List<?> shard) {
        CURRENT.set(shard);
    }

    public static void clear() {
        CURRENT.remove();
    }
}
