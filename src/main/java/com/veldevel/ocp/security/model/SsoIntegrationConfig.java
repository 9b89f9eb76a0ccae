package com.veldevel.ocp.security.model;

import java.util.List;

import lombok.Data;

/** An identity provider that users of the composite mode sign in through. */
@Data
public class SsoIntegrationConfig {

    private String name;

    private SsoType type;

    /**
     * An Oauth2SsoParameter, OidcSsoParameter or Saml2SsoParameter, as the type picks.
     */
    private Object ssoParameter;

    private List<String> defaultRoleNames;
}
