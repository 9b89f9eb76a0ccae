package com.veldevel.ocp.service.iam.ratelimit.service;

import com.veldevel.ocp.service.iam.ratelimit.model.RateLimitInfo;

import java.util.List;

public interface RateLimitPolicyService {

    /**
     * The object's policies ordered by resource; an empty list when it has none.
     */
    RateLimitInfo getRateLimitInfo(String objectType, String objectId);

    /** Returns every policy, grouped by the object it limits. */
    List<RateLimitInfo> listRateLimitInfos();
}
