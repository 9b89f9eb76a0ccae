/*
 * Stores users in iam_user: a unique username and password hash, profile and organization fields,
 * account state flags, counters for failed logins and locking, and the roles granted through the
 * join table iam_user_role.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@Entity
@Table(name = "iam_user")
public class UserEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required and unique, up to 64 characters; UserRepository.findByUsername relies on this to
     * return at most one user.
     */
    @Column(nullable = false, unique = true, length = 64)
    private String username;

    /** BCrypt hash of the password. */
    @Column(nullable = false)
    private String password;

    private String email;

    private String origin;

    private Long organizationId;

    private String organization;

    private String department;

    private String description;

    /**
     * These flags are primitive booleans, so each defaults to false on a new user.
     */
    private boolean hidden;

    private boolean enabled;

    private boolean accountExpired;

    private boolean accountLocked;

    private boolean credentialsExpired;

    private OffsetDateTime lastPasswordChangeTime;

    /**
     * Primitive int, so a new user starts at zero failed attempts.
     */
    private int failedLoginAttempts;

    private OffsetDateTime lockExpiredTime;

    /**
     * Eager fetch loads the roles with the user, so they can be read after the persistence context
     * closes; the list starts empty so a new user never has null roles.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "iam_user_role", joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private List<RoleEntity> roles = new ArrayList<>();
}
