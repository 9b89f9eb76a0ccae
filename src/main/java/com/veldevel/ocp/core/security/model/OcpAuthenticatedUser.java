package com.veldevel.ocp.core.security.model;

/**
 * A principal of any sign-in kind (password, OAuth2, SAML2, CAS) that carries the platform user
 * behind it.
 */
public interface OcpAuthenticatedUser {

    /**
     * Returns the platform user this principal stands for.
     */
    AuthenticatedUser obtainAuthenticatedUser();
}
