package com.veldevel.ocp.service.iam.ratelimit.service;

import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitRefreshSource;
import com.veldevel.ocp.service.iam.ratelimit.request.RateLimitContext;
import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;

/** Counts calls against the policies this server holds in memory, read from the metadb at start and on each refresh. */
public interface RateLimitService {

    /** Takes a permit for the call; refused once the policy's permits of the current window are used. */
    RateLimitResult acquire(RateLimitContext context);

    /**
     * True when a policy exists for the object and resource; no permit is taken.
     */
    boolean isLimited(RateLimitContext context);

    void refresh(RateLimitRefreshSource source);
}
