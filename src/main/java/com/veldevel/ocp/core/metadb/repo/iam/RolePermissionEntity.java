package com.veldevel.ocp.core.metadb.repo.iam;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/** One grant of a role: an action on a resource type ("*": any), on one resource or (resourceId null) all. */
@Data
@Entity
@Table(name = "iam_role_permission")
public class RolePermissionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The owning RoleEntity id, stored as a plain column.
     */
    @Column(nullable = false)
    private Long roleId;

    /**
     * An exact type or "*". existsGrant treats "*" as any type, so "*" cannot name a real type.
     */
    @Column(nullable = false, length = 64)
    private String resourceType;

    /**
     * An exact action or "*", which existsGrant treats as any action.
     */
    @Column(nullable = false, length = 32)
    private String action;

    private Long resourceId;
}
