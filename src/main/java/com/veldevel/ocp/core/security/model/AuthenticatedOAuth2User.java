package com.veldevel.ocp.core.security.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.user.OAuth2User;

public class AuthenticatedOAuth2User implements OAuth2User, OcpAuthenticatedUser {

    private final AuthenticatedUser authenticatedUser;

    public AuthenticatedOAuth2User(AuthenticatedUser authenticatedUser) {
        this.authenticatedUser = authenticatedUser;
    }

    /** None: the identity provider's attributes served only to find or create the platform user. */
    @Override
    public Map<String, Object> getAttributes() {
        return Collections.emptyMap();
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authenticatedUser.getAuthorities();
    }

    @Override
    public String getName() {
        return authenticatedUser.getUsername();
    }

    @Override
    public AuthenticatedUser obtainAuthenticatedUser() {
        return authenticatedUser;
    }
}
