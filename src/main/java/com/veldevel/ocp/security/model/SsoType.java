package com.veldevel.ocp.security.model;

/** The protocol of an SSO integration. */
public enum SsoType {
    /**
     * Stored by name in the entity's type column, so renaming a constant breaks stored rows.
     */
    OAuth2,
    OIDC,
    SAML2
}
