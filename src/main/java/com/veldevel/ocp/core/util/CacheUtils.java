package com.veldevel.ocp.core.util;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.concurrent.TimeUnit;

public final class CacheUtils {

    private CacheUtils() {}

    /** Returns how long the entry still lives under expire-after-write, rounded up; 0 if absent or no policy. */
    public static long getRemainingExpirationTime(Cache<String, ?> cache, String key, TimeUnit unit) {
        return cache.policy().expireAfterWrite().map(expiration -> {
            // An absent key has age Long.MAX_VALUE, so the remaining time goes negative and the
            // result is 0.
            long remainingNanos = expiration.getExpiresAfter(TimeUnit.NANOSECONDS)
                    - expiration.ageOf(key, TimeUnit.NANOSECONDS).orElse(Long.MAX_VALUE);
            long unitNanos = unit.toNanos(1);
            // The result rounds up: 1.5 s left, asked in SECONDS, gives (1.5e9 + 1e9 - 1) / 1e9 =
            // 2.
            return remainingNanos <= 0 ? 0L : (remainingNanos + unitNanos - 1) / unitNanos;
        }).orElse(0L);
    }
}
