package com.veldevel.ocp.core.metadb.repo.organization;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/** An organization: a group of users (UserEntity.organizationId) and the resources bound to it. */
@Data
@Entity
@Table(name = "iam_organization")
public class OrganizationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Not unique, so two organizations may share a name.
     */
    @Column(nullable = false, length = 128)
    private String name;

    /**
     * Unique when set. In most databases several organizations may leave it null, since nulls do
     * not collide in a unique column.
     */
    @Column(unique = true, length = 128)
    private String externalId;
}
