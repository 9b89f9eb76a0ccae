/*
 * Principal for OAuth2 sign-ins that wraps the platform's AuthenticatedUser: name and authorities
 * come from that user, so role checks see the platform roles rather than anything from the
 * identity provider.
 */
package com.veldevel.ocp.core.security.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.user.OAuth2User;

@RequiredArgsConstructor
public class AuthenticatedOAuth2User implements OAuth2User, OcpAuthenticatedUser {

    /**
     * Only handed out through obtainAuthenticatedUser.
     */
    private final AuthenticatedUser authenticatedUser;

    /** None: the identity provider's attributes served only to find or create the platform user. */
    @Override
    public Map<String, Object> getAttributes() {
        return Collections.emptyMap();
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // One authority per role name of the platform user.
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
