package com.veldevel.ocp.security.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.security.oauth2.client.registration.ClientRegistration;

/** An OpenID Connect provider: the OAuth2 settings plus the ID token's issuer and signing key set. */
@Data
@EqualsAndHashCode(callSuper = true)
public class OidcSsoParameter extends Oauth2SsoParameter {

    private String issuerUri;

    private String jwkSetUri;

    @Override
    public ClientRegistration toClientRegistration(String registrationId) {
        // The same registration as OAuth2, plus the issuer and key set URIs that ID tokens are
        // checked against.
        return builder(registrationId).issuerUri(issuerUri).jwkSetUri(jwkSetUri).build();
    }
}
