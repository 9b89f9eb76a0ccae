/*
 * OIDC variant of the OAuth2 principal: keeps the ID token and the optional user info, and merges
 * their claims into one map that serves as both claims and attributes, while name and authorities
 * still come from the platform user.
 */
package com.veldevel.ocp.core.security.model;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

public class AuthenticatedOidcUser extends AuthenticatedOAuth2User implements OidcUser {

    private final OidcIdToken idToken;

    private final OidcUserInfo userInfo;

    private final Map<String, Object> claims = new HashMap<>();

    public AuthenticatedOidcUser(AuthenticatedUser authenticatedUser, OidcIdToken idToken, OidcUserInfo userInfo) {
        super(authenticatedUser);
        this.idToken = idToken;
        this.userInfo = userInfo;
        // ID token claims go in first, so a user-info claim with the same name replaces the
        // token's value.
        claims.putAll(idToken.getClaims());
        // User info may be absent, in which case only the token's claims are kept.
        if (userInfo != null) {
            claims.putAll(userInfo.getClaims());
        }
    }

    @Override
    public Map<String, Object> getClaims() {
        return claims;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return claims;
    }

    @Override
    public OidcUserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public OidcIdToken getIdToken() {
        return idToken;
    }
}
