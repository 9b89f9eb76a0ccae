/*
 * Exposes REST endpoints for rate limiting. These list the limitable resource types, return the
 * policy info for a given object type and id, acquire a permit for a request context, and trigger
 * a policy reload. The two reads require the USER:READ permit and are wrapped in the common
 * response builders. Acquire and refresh are marked PermitAll and return the raw result or a
 * boolean. The class is audited under the user-management event type, and acquire opts out of that
 * auditing.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitRefreshSource;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitInfo;
import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitResource;
import com.veldevel.ocp.service.iam.ratelimit.request.RateLimitContext;
import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;
import com.veldevel.ocp.service.iam.ratelimit.service.RateLimitPolicyService;
import com.veldevel.ocp.service.iam.ratelimit.service.RateLimitService;
import com.veldevel.ocp.service.iam.ratelimit.util.RateLimitResourceHolder;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2")
@AuditResource(eventType = EventType.OCP_USER_MANAGEMENT)
@Slf4j
public class RateLimiterController {

    /**
     * Supplies the fixed set of resources listed by listLimiterResources.
     */
    @Autowired
    private RateLimitResourceHolder rateLimitResourceHolder;
    @Autowired
    private RateLimitPolicyService rateLimitPolicyService;
    @Autowired
    private RateLimitService rateLimitService;

    @GetMapping("/iam/rateLimiter/resources")
    @ApiOperation(summary = "枚举流控资源类型", description = "访问权限：'USER:*:READ'")
    @PreAuthorize("hasPermit('USER:READ')")
    public IterableResponse<RateLimitResource> listLimiterResources() {
        return ResponseBuilder.iterable(rateLimitResourceHolder.getResources());
    }

    @GetMapping("/iam/rateLimiter/policies/{objectType}/{objectId}")
    @ApiOperation(summary = "查询流控策略", description = "访问权限：'USER:*:READ'")
    @PreAuthorize("hasPermit('USER:READ')")
    public SuccessResponse<RateLimitInfo> listLimiterPolicies(@PathVariable(name = "objectType") String objectType,
        @PathVariable(name = "objectId") String objectId) {
        // Both path segments go to the policy service as raw strings; this layer does no
        // validation.
        return ResponseBuilder.single(rateLimitPolicyService.getRateLimitInfo(objectType, objectId));
    }

    @PostMapping("/iam/rateLimiter/acquire")
    @PermitAll
    @AuditIgnore
    public RateLimitResult acquire(@RequestBody RateLimitContext rateLimitContext) {
        // Returns the service result unwrapped, unlike the read endpoints that use
        // ResponseBuilder.
        return rateLimitService.acquire(rateLimitContext);
    }

    @PostMapping("/iam/rateLimiter/policies/refresh")
    @PermitAll
    public Boolean refreshPolicy() {
        try {
            // The refresh is tagged FROM_API so the service can tell this trigger from its other
            // refresh sources.
            rateLimitService.refresh(RateLimitRefreshSource.FROM_API);
            return true;
        } catch (Exception e) {
            // Failures are not propagated: they are logged as a warning with the current user's id
            // and the message, and the caller receives false.
            log.warn("Error in refreshing by {}:{}", SecurityUtils.getCurrentUserId().get(), e.getMessage());
            return false;
        }
    }
}
