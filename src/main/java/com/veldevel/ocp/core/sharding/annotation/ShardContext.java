package com.veldevel.ocp.core.sharding.annotation;

import java.util.Collections;
import java.util.List;

/**
 * Holds the share of the running {@link Shard} method on its thread, set and cleared around each
 * run by the scheduled job aspect.
 */
public final class ShardContext {

    private static final ThreadLocal<List<?>> CURRENT = new ThreadLocal<>();

    private ShardContext() {}

    /**
     * Returns this server's rows for the running job; empty outside a {@link Shard} method, so a
     * job without a share does nothing rather than fail.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getCurrentShard() {
        List<?> shard = CURRENT.get();
        return shard == null ? Collections.emptyList() : (List<T>) shard;
    }

    public static void set(List<?> shard) {
        CURRENT.set(shard);
    }

    public static void clear() {
        CURRENT.remove();
    }
}
