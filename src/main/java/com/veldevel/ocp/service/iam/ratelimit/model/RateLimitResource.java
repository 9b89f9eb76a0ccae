package com.veldevel.ocp.service.iam.ratelimit.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An API that a policy can limit; resource is the name policies use. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RateLimitResource {

    /**
     * Equals method, a space, then path, as resourceName builds it.
     */
    private String resource;
    private String method;
    private String path;
}
