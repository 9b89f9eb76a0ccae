package com.veldevel.ocp.service.iam.ratelimit.result;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Whether the call got a permit; when refused, the seconds until the policy's window ends. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RateLimitResult {

    private boolean acquired;
    /**
     * Zero when acquired; at least 1 when refused.
     */
    private long retryAfterSeconds;
}
