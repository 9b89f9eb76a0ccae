package com.veldevel.ocp.core.security.model;

import lombok.Getter;

import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal;

public class AuthenticatedSaml2User implements AuthenticatedPrincipal, OcpAuthenticatedUser {

    private final AuthenticatedUser authenticatedUser;

    @Getter
    private final Saml2AuthenticatedPrincipal saml2Principal;

    public AuthenticatedSaml2User(AuthenticatedUser authenticatedUser, Saml2AuthenticatedPrincipal saml2Principal) {
        this.authenticatedUser = authenticatedUser;
        this.saml2Principal = saml2Principal;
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
