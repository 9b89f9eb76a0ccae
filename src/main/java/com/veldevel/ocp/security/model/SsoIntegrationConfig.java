package com.veldevel.ocp.security.model;

import java.util.List;

import lombok.Data;

/**
 * An identity provider that users of the composite mode sign in through. Its name is the
 * registration id in the sign-in URLs (/oauth2/authorization/{name}, /saml2/authenticate/{name}).
 */
@Data
public class SsoIntegrationConfig {

    private String name;

    private SsoType type;

    /** Oauth2SsoParameter, OidcSsoParameter or Saml2SsoParameter, after the type. */
    private Object ssoParameter;

    /** Roles given to a user created by the first sign-in through this integration. */
    private List<String> defaultRoleNames;
}
