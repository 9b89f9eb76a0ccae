/*
 * Tells where a policy refresh was asked from; the service only logs it.
 */
package com.veldevel.ocp.service.iam.ratelimit.enums;

public enum RateLimitRefreshSource {
    FROM_API,
    FROM_SCHEDULE
}
