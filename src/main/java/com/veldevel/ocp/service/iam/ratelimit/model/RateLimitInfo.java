package com.veldevel.ocp.service.iam.ratelimit.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The policies that limit one object; none means it is not limited. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RateLimitInfo {

    /**
     * objectType and objectId name the limited object, e.g. USER and a user id.
     */
    private String objectType;
    private String objectId;
    private List<RateLimitPolicy> policies;
}
