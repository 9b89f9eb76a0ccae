/*
 * Platform user as Spring Security sees it, copied from a metadb UserEntity: account flags feed
 * the UserDetails checks and role names become authorities. The password is kept for credential
 * checks but left out of JSON, as are the derived authorities and the self reference.
 */
package com.veldevel.ocp.core.security.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

@Data
@NoArgsConstructor
public class AuthenticatedUser implements UserDetails, OcpAuthenticatedUser {

    private Long id;
    private String username;
    @JsonIgnore
    private String password;
    private String email;
    private String origin;
    private boolean enabled;
    private boolean accountNonExpired;
    private boolean accountNonLocked;
    private boolean credentialsNonExpired;
    private OffsetDateTime lastPasswordChangeTime;
    /**
     * Starts empty so the entity constructor can append role names to it.
     */
    private List<String> roles = new ArrayList<>();
    private String apsaraRole;
    private String aliUid;
    private Map<String, Object> extraProperties = new HashMap<>();

    /** Copies the row; an account locked by failed sign-ins counts as unlocked once its lock expired. */
    public AuthenticatedUser(UserEntity entity) {
        this.id = entity.getId();
        this.username = entity.getUsername();
        this.password = entity.getPassword();
        this.email = entity.getEmail();
        this.origin = entity.getOrigin();
        this.enabled = entity.isEnabled();
        this.accountNonExpired = !entity.isAccountExpired();
        // A row not flagged locked is unlocked whatever its lock time; a row locked until 10:00
        // and read at 10:01 counts as unlocked; a locked row with no lock expiry stays locked.
        this.accountNonLocked = !entity.isAccountLocked() || (entity.getLockExpiredTime() != null
                && entity.getLockExpiredTime().isBefore(OffsetDateTime.now()));
        this.credentialsNonExpired = !entity.isCredentialsExpired();
        this.lastPasswordChangeTime = entity.getLastPasswordChangeTime();
        // Only role names are kept, in the order the entity returns them.
        entity.getRoles().stream().map(RoleEntity::getName).forEach(roles::add);
    }

    @JsonIgnore
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Built afresh from roles on each call, so changes to roles show at once.
        return roles.stream().map(SimpleGrantedAuthority::new).toList();
    }

    @JsonIgnore
    @Override
    public AuthenticatedUser obtainAuthenticatedUser() {
        return this;
    }
}
