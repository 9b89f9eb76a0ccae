package com.veldevel.ocp.core.util;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.concurrent.TimeUnit;

/**
 * Helpers for Caffeine caches.
 */
public final class CacheUtils {

    private CacheUtils() {}

    /**
     * Returns how long the entry still lives under the cache's expire-after-write policy, rounded
     * up to whole units; 0 when the entry is absent or the cache has no such policy.
     */
    public static long getRemainingExpirationTime(Cache<String, ?> cache, String key, TimeUnit unit) {
        return cache.policy().expireAfterWrite().map(expiration -> {
            long remainingNanos = expiration.getExpiresAfter(TimeUnit.NANOSECONDS)
                    - expiration.ageOf(key, TimeUnit.NANOSECONDS).orElse(Long.MAX_VALUE);
            long unitNanos = unit.toNanos(1);
            return remainingNanos <= 0 ? 0L : (remainingNanos + unitNanos - 1) / unitNanos;
        }).orElse(0L);
    }
}
