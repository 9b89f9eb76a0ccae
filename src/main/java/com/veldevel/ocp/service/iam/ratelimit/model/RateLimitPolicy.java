package com.veldevel.ocp.service.iam.ratelimit.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** At most permits calls of the resource per periodSeconds. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RateLimitPolicy {

    private String resource;
    /**
     * Example: permits 10 with periodSeconds 60 admits ten calls per 60-second window.
     */
    private int permits;
    private int periodSeconds;
}
