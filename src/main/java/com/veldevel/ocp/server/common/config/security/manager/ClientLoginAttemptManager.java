/*
 * Counts failed logins per client address and login type, so that callers can refuse further
 * logins once a limit is reached. Each request URI selects one of two Caffeine caches: URIs
 * containing the Prometheus endpoints use a smaller cache with its own expiry, and all other URIs
 * use the main cache. Callers check tryAcquire before authenticating and call
 * increaseClientAttempt after a failure. getRemainingExpirationTime reports how long the lockout
 * has left. The caches are static but are rebuilt in the constructor, so the settings of the most
 * recently built instance apply to every instance.
 */
package com.veldevel.ocp.server.common.config.security.manager;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.re2j.Pattern;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.util.WebRequestUtils;
import com.veldevel.ocp.core.util.CacheUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ClientLoginAttemptManager {
    /**
     * Failure count at which tryAcquire starts refusing. It defaults to 10.
     */
    private final int maxAttempts;
    private static Cache<String, Integer> attemptsCache;
    private static Cache<String, Integer> quickAttemptCache;
    // Requests to these endpoints are counted in a separate cache with a shorter lockout
    private static final Pattern QUICK_ATTEMPT_URL_PATTERN = Pattern.compile(
            "^.*(/api/v2/monitor/prometheus_sd|/api/v2/actuator/prometheus).*");
    private final PropertyManager propertyManager;

    public ClientLoginAttemptManager(@Value("${ocp.iam.login.client.max-attempts:10}") final int maxAttempts,
            @Value("${ocp.iam.login.client.lockout-minutes:10}") final int lockoutMinutes,
            @Value("${ocp.iam.login.client.quick.lockout-minutes:1}") final int quickLockoutMinutes,
            PropertyManager propertyManager) {
        this.maxAttempts = maxAttempts;
        // With expireAfterWrite, each later write restarts the timer, so a lockout lasts
        // lockoutMinutes from the latest failure. Once more than 1000 keys are held, entries may
        // be evicted and their counts lost.
        attemptsCache = Caffeine.newBuilder().maximumSize(1000).expireAfterWrite(lockoutMinutes, TimeUnit.MINUTES)
                .build(key -> 0);
        quickAttemptCache = Caffeine.newBuilder().maximumSize(100)
                .expireAfterWrite(quickLockoutMinutes, TimeUnit.MINUTES)
                .build(key -> 0);
        this.propertyManager = propertyManager;
    }

    private boolean quickMatchRequestUrl(String requestUrl) {
        if (StringUtils.isBlank(requestUrl)) {
            return false;
        }
        try {
            // matches() must match the whole string, and the leading and trailing .* let any URI
            // containing either path match, such as "/x/api/v2/actuator/prometheus/y".
            return QUICK_ATTEMPT_URL_PATTERN.matcher(requestUrl).matches();
        } catch (Exception e) {
            log.warn("quickMatchRequestUrl fail! requestUrl={}, e:", requestUrl, e);
            return false;
        }
    }

    public boolean tryAcquire(HttpServletRequest request) {
        String clientAddress = WebRequestUtils.getClientAddress(request);
        // Whitelisted addresses are always allowed, whatever their count.
        if (propertyManager.getClientAddressWhiteList().contains(clientAddress)) {
            return true;
        }
        if (OcpConstant.INNER_URIS.contains(request.getRequestURI())) {
            return true;
        }
        LoginType loginType = getLoginType(request);
        String cacheKey = getCacheKey(loginType, clientAddress);
        // For a key not yet present, get stores 0 and returns it. With maxAttempts 10, nine
        // failures still allow the request, and the tenth failure causes refusal.
        Integer attempts = getAttemptCache(request.getRequestURI()).get(cacheKey, c -> 0);
        if (attempts == null) {
            attempts = 0;
        }
        return attempts < maxAttempts;
    }

    public long getRemainingExpirationTime(HttpServletRequest request) {
        String clientAddress = WebRequestUtils.getClientAddress(request);
        LoginType loginType = getLoginType(request);
        String cacheKey = getCacheKey(loginType, clientAddress);
        // Uses the same key and cache selection as tryAcquire, so the time shown belongs to the
        // entry that caused a refusal.
        return CacheUtils.getRemainingExpirationTime(getAttemptCache(request.getRequestURI()), cacheKey, TimeUnit.MINUTES);
    }

    public void increaseClientAttempt(HttpServletRequest request) {
        String clientAddress = WebRequestUtils.getClientAddress(request);
        if (propertyManager.getClientAddressWhiteList().contains(clientAddress)) {
            return;
        }
        LoginType loginType = getLoginType(request);
        String cacheKey = getCacheKey(loginType, clientAddress);
        Cache<String, Integer> attemptCache = getAttemptCache(request.getRequestURI());
        // merge either inserts 1 or adds 1 to the existing count in a single atomic step. Because
        // this is a write, it restarts the entry's expiry.
        Integer attempts = attemptCache.asMap().merge(cacheKey, 1, Integer::sum);
        log.info("Increase client ip login failed attempts, clientAddress={}, attempts={}", clientAddress,
                attempts);
    }

    public Cache<String, Integer> getAttemptCache(String requestUrl) {
        if (quickMatchRequestUrl(requestUrl)) {
            return quickAttemptCache;
        }
        return attemptsCache;
    }

    private LoginType getLoginType(HttpServletRequest request) {
        // Basic auth is checked first. A request that is neither basic auth nor access-key auth
        // counts as a form login.
        if (WebRequestUtils.isBasicAuth(request)) {
            return LoginType.BASIC_AUTH;
        }
        if (WebRequestUtils.isAccessKeyAuth(request)) {
            return LoginType.ACCESS_KEY_AUTH;
        }
        return LoginType.FORM_LOGIN;
    }

    private String getCacheKey(LoginType loginType, String clientAddress) {
        return String.join("-", loginType.name(), clientAddress);
    }

    private enum LoginType {
        FORM_LOGIN, BASIC_AUTH, ACCESS_KEY_AUTH
    }
}
