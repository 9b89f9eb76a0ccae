/*
 * Stores roles in iam_role with a unique name up to 64 characters; RolePermissionRepository joins
 * to them by name and UserEntity links users to them through iam_user_role.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/** A role: a named set of permissions (see RolePermissionEntity) given to users. */
@Data
@Entity
@Table(name = "iam_role")
public class RoleEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true, length = 64)
    private String name;

    private String description;

    /**
     * Primitive boolean, so a new role defaults to false.
     */
    private boolean builtIn;
}
