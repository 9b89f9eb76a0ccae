package com.veldevel.ocp.service.iam.ratelimit.service;

import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.distributed.service.DistributedServiceManager;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.rpc.InternalRpcProperty;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.service.facade.RateLimitFacadeService;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitRefreshSource;
import com.veldevel.ocp.service.iam.ratelimit.request.RateLimitContext;
import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;
import com.veldevel.ocp.service.iam.ratelimit.util.RateLimitResourceHolder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;

/** Checks each signed-in user's API calls against that user's rate-limit policies. */
@Slf4j
public class RateLimitFacadeServiceImpl implements RateLimitFacadeService, HandlerInterceptor {

    /**
     * Peer path of the acquire call, placed after the internal RPC context path.
     */
    private static final String ACQUIRE_API = "/api/v2/iam/rateLimiter/acquire";
    /**
     * Object type put into every key built here; policies must be stored under this same type to
     * limit users.
     */
    private static final String OBJECT_TYPE_USER = "USER";
    /**
     * Name under which the server that counts permits is looked up.
     */
    private static final String SERVICE_NAME = "rate-limit";

    private final RateLimitService rateLimitService;
    private final DistributedServiceManager serviceManager;
    private final InternalRpcProperty internalRpcProperty;
    private final boolean sslEnabled;
    private final int serverPort;
    private final LocalServer localServer;
    /**
     * Used only for peer acquire calls, with the connect and read timeouts given to the
     * constructor.
     */
    private final RestTemplate restTemplate;

    public RateLimitFacadeServiceImpl(RateLimitService rateLimitService, ThreadPoolTaskScheduler scheduler,
            DistributedServiceManager serviceManager, InternalRpcProperty internalRpcProperty,
            int connectTimeoutMillis, int readTimeoutMillis, Long schedulePeriodSec, boolean sslEnabled,
            int serverPort, LocalServer localServer) {
        this.rateLimitService = rateLimitService;
        this.serviceManager = serviceManager;
        this.internalRpcProperty = internalRpcProperty;
        this.sslEnabled = sslEnabled;
        this.serverPort = serverPort;
        this.localServer = localServer;
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(connectTimeoutMillis);
        requestFactory.setReadTimeout(readTimeoutMillis);
        this.restTemplate = new RestTemplate(requestFactory);
        // Refreshes this server's policy copy every schedulePeriodSec seconds; a null period fails
        // the constructor when it is unboxed.
        scheduler.scheduleAtFixedRate(this::refreshPolicies, Duration.ofSeconds(schedulePeriodSec));
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(this).addPathPatterns("/api/**");
    }

    /** Runs after the sign-in and the route match, so the user and the called path pattern are known. */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        Object pattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        Optional<Long> userId = SecurityUtils.getCurrentUserId();
        // No matched pattern or no signed-in user leaves nothing to key on, so the call passes.
        if (pattern == null || userId.isEmpty()) {
            return true;
        }
        // Example: user 42 calling GET on the pattern /api/v2/tags/{id} gives USER, 42 and GET
        // /api/v2/tags/{id}.
        RateLimitContext context = new RateLimitContext(OBJECT_TYPE_USER, String.valueOf(userId.get()),
                RateLimitResourceHolder.resourceName(request.getMethod(), pattern.toString()));
        // A local check first, so calls without a policy never reach the counting server.
        if (!rateLimitService.isLimited(context)) {
            return true;
        }
        RateLimitResult result = acquire(context);
        if (!result.isAcquired()) {
            // The header is set before the throw, which ends the method; the exception carries the
            // resource and the same seconds.
            response.setHeader(HttpHeaders.RETRY_AFTER, String.valueOf(result.getRetryAfterSeconds()));
            throw new OcpException(ErrorCodes.IAM_RATE_LIMIT_EXCEEDED, context.getResource(),
                    String.valueOf(result.getRetryAfterSeconds()));
        }
        return true;
    }

    /** Takes a permit from the server that counts the calls. */
    public RateLimitResult acquire(RateLimitContext context) {
        // The counting server is looked up on each call, so a change of that server takes effect
        // at once.
        String serverId = serviceManager.getServiceServerId(SERVICE_NAME);
        if (localServer.getId().equals(serverId)) {
            return rateLimitService.acquire(context);
        }
        String url = acquireUrl(serverId);
        try {
            // The peer is expected to answer with a RateLimitResult body.
            return restTemplate.postForObject(url, context, RateLimitResult.class);
        } catch (RestClientException e) {
            log.warn("Rate-limit acquire at {} failed, call let through: {}", url, e.getMessage());
            return new RateLimitResult(true, 0);
        }
    }

    /** The peer's acquire API, at the host of its server id on this group's port and scheme. */
    private String acquireUrl(String serverId) {
        // The id is split at its last colon, so it must contain one; fe80::1:8080 gives host
        // fe80::1, which the next step puts in brackets for the URL.
        String host = serverId.substring(0, serverId.lastIndexOf(':'));
        if (IPUtils.isIPV6(host)) {
            host = "[" + host + "]";
        }
        return (sslEnabled ? "https" : "http") + "://" + host + ":" + serverPort
                + internalRpcProperty.getContextPath() + ACQUIRE_API;
    }

    /** Caught, since an exception would end the periodic run. */
    private void refreshPolicies() {
        try {
            rateLimitService.refresh(RateLimitRefreshSource.FROM_SCHEDULE);
        } catch (Exception e) {
            log.warn("Refreshing rate-limit policies failed: {}", e.getMessage());
        }
    }
}
