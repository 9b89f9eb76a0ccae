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

/**
 * A user who signs in to the platform, with the state Spring Security checks at sign-in and the
 * failed-attempt count that locks the account.
 */
@Data
@Entity
@Table(name = "iam_user")
public class UserEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true, length = 64)
    private String username;

    /** BCrypt hash of the password. */
    @Column(nullable = false)
    private String password;

    private String email;

    /** Where the user comes from: LOCAL, or the SSO kind that created it. */
    private String origin;

    /** The organization the user belongs to; users created by an SSO sign-in get the default one. */
    private Long organizationId;

    private String organization;

    private String department;

    private String description;

    /** Hidden users (built-in or internal) are left out of user lists. */
    private boolean hidden;

    private boolean enabled;

    private boolean accountExpired;

    /** Locked by failed sign-ins (until lockExpiredTime) or by an administrator (no end). */
    private boolean accountLocked;

    private boolean credentialsExpired;

    private OffsetDateTime lastPasswordChangeTime;

    private int failedLoginAttempts;

    private OffsetDateTime lockExpiredTime;

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "iam_user_role", joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private List<RoleEntity> roles = new ArrayList<>();
}
