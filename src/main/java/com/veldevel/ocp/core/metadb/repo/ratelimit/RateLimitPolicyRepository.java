/*
 * Lists the rate limit policies of one object.
 */
package com.veldevel.ocp.core.metadb.repo.ratelimit;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RateLimitPolicyRepository extends JpaRepository<RateLimitPolicyEntity, Long> {

    /**
     * At most one row per resource, sorted by resource ascending.
     */
    List<RateLimitPolicyEntity> findByObjectTypeAndObjectIdOrderByResource(String objectType, String objectId);
}
