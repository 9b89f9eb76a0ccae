package com.veldevel.ocp.service.iam.ratelimit.enums;

/** What asked for the rate-limit policies to be read again from the metadb. */
public enum RateLimitRefreshSource {
    FROM_API,
    FROM_SCHEDULE
}
