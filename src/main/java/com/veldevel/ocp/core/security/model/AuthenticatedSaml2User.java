/*
 * SAML principal that reports the platform user's username as its name and keeps the SAML
 * principal alongside, readable through its getter.
 */
package com.veldevel.ocp.core.security.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;

@RequiredArgsConstructor
public class AuthenticatedSaml2User implements AuthenticatedPrincipal, OcpAuthenticatedUser {

    private final AuthenticatedUser authenticatedUser;

    @Getter
    private final Saml2AuthenticatedPrincipal saml2Principal;

    @Override
    public String getName() {
        return authenticatedUser.getUsername();
    }

    @Override
    public AuthenticatedUser obtainAuthenticatedUser() {
        return authenticatedUser;
    }
}
