/*
 * Holds an OAuth2 provider's settings as read from JSON and turns them into a Spring Security
 * ClientRegistration for the authorization-code flow; the OIDC subclass reuses builder and adds
 * its issuer and key set URIs.
 */
package com.veldevel.ocp.security.model;

import java.util.Set;

import lombok.Data;

import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthenticationMethod;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;

/**
 * How to reach an OAuth2 identity provider with the authorization-code flow, and which user-info attributes give the
 * new user's username, email and department.
 */
@Data
public class Oauth2SsoParameter {

    private String clientId;

    private String clientSecret;

    /**
     * Defaults to client_secret_basic; any other value is wrapped as given.
     */
    private String clientAuthenticationMethod = ClientAuthenticationMethod.CLIENT_SECRET_BASIC.getValue();

    private String authorizationUri;

    private String tokenUri;

    private String userInfoUri;

    private String userNameAttribute;

    private String emailAttribute;

    private String departmentAttribute;

    private Set<String> scope;

    /**
     * Spring Security fills in {baseUrl} and {registrationId} when it builds the redirect.
     */
    private String redirectUri = "{baseUrl}/login/oauth2/code/{registrationId}";

    public ClientRegistration toClientRegistration(String registrationId) {
        return builder(registrationId).build();
    }

    /**
     * Protected so subclasses can add settings before build. The user-info request sends the token
     * in the Authorization header. build rejects a registration that lacks values such as the
     * client id or token URI.
     */
    protected ClientRegistration.Builder builder(String registrationId) {
        return ClientRegistration.withRegistrationId(registrationId)
                .clientId(clientId)
                .clientSecret(clientSecret)
                .clientAuthenticationMethod(new ClientAuthenticationMethod(clientAuthenticationMethod))
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .redirectUri(redirectUri)
                .scope(scope)
                .authorizationUri(authorizationUri)
                .tokenUri(tokenUri)
                .userInfoUri(userInfoUri)
                .userInfoAuthenticationMethod(AuthenticationMethod.HEADER)
                .userNameAttributeName(userNameAttribute);
    }
}
