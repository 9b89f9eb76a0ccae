/*
 * Resolves OAuth2 authorization requests by handing each call to Spring's default resolver bound
 * to /oauth2/authorization. For every request that resolver produces, it logs the registration and
 * the provider's authorization URI, then returns the request unchanged. Both resolve overloads
 * share the same logging path.
 */
package com.veldevel.ocp.server.common.config.security.integration.oauth2;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;

/** Builds the redirect to the identity provider's authorization endpoint for /oauth2/authorization/{registrationId}. */
@Slf4j
public class CustomOAuth2AuthorizationRequestResolver implements OAuth2AuthorizationRequestResolver {

    /**
     * Requests under this prefix followed by a registration id start a sign-in; for example,
     * /oauth2/authorization/corp resolves the corp registration.
     */
    private static final String AUTHORIZATION_BASE_URI = "/oauth2/authorization";

    private final DefaultOAuth2AuthorizationRequestResolver delegate;

    public CustomOAuth2AuthorizationRequestResolver(ClientRegistrationRepository clientRegistrationRepository) {
        this.delegate = new DefaultOAuth2AuthorizationRequestResolver(clientRegistrationRepository,
                AUTHORIZATION_BASE_URI);
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request) {
        // This overload reads the registration id from the request path itself.
        return logged(delegate.resolve(request));
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request, String clientRegistrationId) {
        return logged(delegate.resolve(request, clientRegistrationId));
    }

    private OAuth2AuthorizationRequest logged(OAuth2AuthorizationRequest authorizationRequest) {
        // The default resolver returns null for requests that do not start a sign-in, so those
        // pass through without a log line.
        if (authorizationRequest != null) {
            log.info("SSO sign-in through {} starts at {}",
                    authorizationRequest.getAttributes().get(OAuth2ParameterNames.REGISTRATION_ID),
                    authorizationRequest.getAuthorizationUri());
        }
        return authorizationRequest;
    }
}
