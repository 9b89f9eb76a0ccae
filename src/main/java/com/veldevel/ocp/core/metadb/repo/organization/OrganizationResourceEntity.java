/*
 * Binds one resource, named by type and id, to an organization.
 */
package com.veldevel.ocp.core.metadb.repo.organization;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.Data;

/**
 * The unique triple stops the same resource being bound to one organization twice, yet lets a
 * resource belong to several organizations; the index on type and id serves lookups by resource
 * alone.
 */
@Data
@Entity
@Table(name = "iam_organization_resource",
        uniqueConstraints = @UniqueConstraint(columnNames = {"organizationId", "resourceType", "resourceId"}),
        indexes = @Index(columnList = "resourceType, resourceId"))
public class OrganizationResourceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private Long organizationId;

    // At most 64 characters; the values are chosen by the callers.
    @Column(nullable = false, length = 64)
    private String resourceType;

    @Column(nullable = false)
    private Long resourceId;
}
