/*
 * Stores the rate limit of one object on one resource.
 */
package com.veldevel.ocp.core.metadb.repo.ratelimit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.Data;

/** A rate-limit policy: the object may call the resource at most permits times per periodSeconds. */
@Data
@Entity
@Table(name = "iam_rate_limit_policy",
        uniqueConstraints = @UniqueConstraint(columnNames = {"objectType", "objectId", "resource"}))
public class RateLimitPolicyEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // objectType, objectId and resource together are unique, so an object has one policy per
    // resource.
    @Column(nullable = false, length = 32)
    private String objectType;

    @Column(nullable = false, length = 64)
    private String objectId;

    @Column(nullable = false)
    private String resource;

    // A primitive, so zero until set; with permits 10 and periodSeconds 60 the object may call the
    // resource 10 times a minute.
    private int permits;

    private int periodSeconds;
}
