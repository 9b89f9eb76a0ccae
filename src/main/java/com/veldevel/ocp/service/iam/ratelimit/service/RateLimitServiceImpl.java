/*
 * Holds the policies as a map from a type|id|resource key, replaced whole on each load, and a
 * window for each key that has been called. acquire finds the key's policy, creates its window on
 * first use, and under the window's lock resets it once its period has passed and admits calls
 * while the count is below the permits. isLimited reads the same map, and load also drops the
 * windows whose keys lost their policy.
 */
package com.veldevel.ocp.service.iam.ratelimit.service;

import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitRefreshSource;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitInfo;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitPolicy;
import com.veldevel.ocp.service.iam.ratelimit.request.RateLimitContext;
import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Fixed windows: each limited object and resource gets a window of the policy's period that starts with its first call
 * and admits the policy's permits.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RateLimitServiceImpl implements RateLimitService {

    private final RateLimitPolicyService rateLimitPolicyService;

    /**
     * Written only as a whole new map, so readers see the old or the new set, never a half-filled
     * one.
     */
    private volatile Map<String, RateLimitPolicy> policies = new HashMap<>();

    private final Map<String, Window> windows = new ConcurrentHashMap<>();

    /**
     * Policies are loaded once before the bean is used; if the load throws, the bean fails to
     * start.
     */
    @PostConstruct
    public void init() {
        load();
    }

    @Override
    public RateLimitResult acquire(RateLimitContext context) {
        String key = key(context.getObjectType(), context.getObjectId(), context.getResource());
        RateLimitPolicy policy = policies.get(key);
        // A policy removed since isLimited answered lets the call through.
        if (policy == null) {
            return new RateLimitResult(true, 0);
        }
        // computeIfAbsent gives every caller of a key the same Window, so its lock covers all of
        // them.
        Window window = windows.computeIfAbsent(key, k -> new Window());
        // Long arithmetic keeps long periods from overflowing int milliseconds.
        long periodMillis = policy.getPeriodSeconds() * 1000L;
        synchronized (window) {
            long now = System.currentTimeMillis();
            // A new Window starts at 0, so its first call always opens a window; a period of 0
            // resets on every call.
            if (now - window.start >= periodMillis) {
                window.start = now;
                window.count = 0;
            }
            // Permits of 0 refuse every call.
            if (window.count < policy.getPermits()) {
                window.count++;
                return new RateLimitResult(true, 0);
            }
            // Rounds the time left up to whole seconds: with permits 2, period 10 s and a third
            // call 3 s after the start, 7000 ms are left and (7000 + 999) / 1000 = 7.
            long retryAfterSeconds = Math.max(1, (window.start + periodMillis - now + 999) / 1000);
            log.info("Rate limit reached: {}, {} permit(s) per {} s", key, policy.getPermits(),
                    policy.getPeriodSeconds());
            return new RateLimitResult(false, retryAfterSeconds);
        }
    }

    @Override
    public boolean isLimited(RateLimitContext context) {
        return policies.containsKey(key(context.getObjectType(), context.getObjectId(), context.getResource()));
    }

    @Override
    public void refresh(RateLimitRefreshSource source) {
        load();
        log.debug("Rate-limit policies refreshed {}: {}", source, policies.size());
    }

    /** Replaces the policies; the windows of the calls that stay limited keep their counts. */
    private void load() {
        Map<String, RateLimitPolicy> loaded = new HashMap<>();
        for (RateLimitInfo info : rateLimitPolicyService.listRateLimitInfos()) {
            // A second policy with the same key replaces the first.
            info.getPolicies().forEach(policy -> loaded.put(
                    key(info.getObjectType(), info.getObjectId(), policy.getResource()), policy));
        }
        policies = loaded;
        // Kept windows keep their counts even if the policy's permits or period changed; the new
        // values apply from the next call.
        windows.keySet().retainAll(loaded.keySet());
    }

    private static String key(String objectType, String objectId, String resource) {
        // Example: USER, 42 and GET /api/v2/tags give USER|42|GET /api/v2/tags.
        return objectType + "|" + objectId + "|" + resource;
    }

    private static final class Window {
        /**
         * Both fields are read and written only while this window's lock is held.
         */
        private long start;
        private int count;
    }
}
