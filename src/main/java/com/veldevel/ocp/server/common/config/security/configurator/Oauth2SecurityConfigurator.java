/*
 * Configures OAuth2 and OIDC login for the composite authentication mode, and is registered only
 * when ocp.iam.auth equals "composite" ignoring case. A custom resolver over the client
 * registration repository builds the authorization requests. The code is exchanged for tokens by a
 * client whose response parsing is customized, and user details are loaded by one service for
 * plain OAuth2 providers and another for OIDC ones. Successful logins go to a handler built on the
 * cookie helper and failures go to the composite failure handler, both shared with the SAML
 * configurator. A test-login filter runs ahead of the standard OAuth2 login filter.
 */
package com.veldevel.ocp.server.common.config.security.configurator;

import com.veldevel.ocp.server.common.config.security.filter.TestLoginAuthenticationFilter;
import com.veldevel.ocp.server.common.config.security.handler.CompositeAuthenticationFailureHandler;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.CustomMapOAuth2AccessTokenResponseConverter;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.CustomOAuth2AuthorizationRequestResolver;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.CustomOauth2Service;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.CustomOauthAuthenticationSuccessHandler;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.CustomOidcService;
import com.veldevel.ocp.server.common.config.security.utils.SecurityCookieHelper;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.client.endpoint.DefaultAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2AuthorizationCodeGrantRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.OAuth2LoginAuthenticationFilter;
import org.springframework.security.oauth2.core.http.converter.OAuth2AccessTokenResponseHttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('composite')")
public class Oauth2SecurityConfigurator implements OcpSecurityConfigurator {

    @Autowired
    private ClientRegistrationRepository clientRegistrationRepository;
    @Autowired
    private CompositeAuthenticationFailureHandler compositeAuthenticationFailureHandler;
    @Autowired
    private CustomOauth2Service customOauth2Service;
    @Autowired
    private CustomOidcService customOidcService;
    @Autowired
    private SecurityCookieHelper securityCookieHelper;

    @Override
    public void configure(HttpSecurity http) throws Exception {
        // Spring uses the OIDC user service when the authorization request carried the openid
        // scope and the plain OAuth2 user service otherwise, so both must be set for providers of
        // either kind to work.
        http.oauth2Login(oauth2 -> oauth2
                .authorizationEndpoint()
                // custom authorization request resolver
                .authorizationRequestResolver(new CustomOAuth2AuthorizationRequestResolver(clientRegistrationRepository))
                .and()
                .failureHandler(compositeAuthenticationFailureHandler)
                .successHandler(new CustomOauthAuthenticationSuccessHandler(securityCookieHelper))
                .userInfoEndpoint()
                // custom userService for Oauth2 Provider
                .userService(customOauth2Service)
                // custom oidcUserService for OIDC Provider
                .oidcUserService(customOidcService)
                .and()
                // custom accessTokenResponseClient
                .tokenEndpoint()
                .accessTokenResponseClient(accessTokenResponseClient())
        );
        // Placed before OAuth2LoginAuthenticationFilter so it sees each request reaching that
        // point, including the provider callback, before that filter exchanges the code for
        // tokens.
        TestLoginAuthenticationFilter testLoginAuthenticationFilter = new TestLoginAuthenticationFilter();
        http.addFilterBefore(testLoginAuthenticationFilter, OAuth2LoginAuthenticationFilter.class);
    }

    /**
     * Builds the client that exchanges an authorization code for tokens; each call makes a new
     * instance, and configure calls it once.
     */
    private OAuth2AccessTokenResponseClient<OAuth2AuthorizationCodeGrantRequest> accessTokenResponseClient() {
        DefaultAuthorizationCodeTokenResponseClient client = new DefaultAuthorizationCodeTokenResponseClient();
        OAuth2AccessTokenResponseHttpMessageConverter converter = new OAuth2AccessTokenResponseHttpMessageConverter();
        // customize the access token response converter
        converter.setAccessTokenResponseConverter(new CustomMapOAuth2AccessTokenResponseConverter());

        // The RestTemplate holds just these two converters: the form converter writes the
        // form-encoded token request and the OAuth2 converter reads the token response through the
        // custom map converter.
        RestTemplate restTemplate = new RestTemplate(Arrays.asList(
                new FormHttpMessageConverter(),
                converter));

        client.setRestOperations(restTemplate);
        return client;
    }

}
