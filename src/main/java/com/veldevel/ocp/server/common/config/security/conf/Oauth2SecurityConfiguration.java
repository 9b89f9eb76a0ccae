/*
 * Builds the security filter chain used when ocp.iam.auth is oauth2, ignoring case, handing
 * sign-in to an external OAuth2 or OpenID Connect provider. A custom resolver shapes authorization
 * requests, and the injected OAuth2 and OIDC services load the user after login. The
 * code-for-token exchange runs through a RestClient whose only message converters are a form
 * writer and a token reader with a custom map converter. Logout goes to a handler built from the
 * configured custom logout URI. Unlike the local and composite chains, no filters are added around
 * the username/password step.
 */
package com.veldevel.ocp.server.common.config.security.conf;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.CustomMapOAuth2AccessTokenResponseConverter;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.CustomOAuth2AuthorizationRequestResolver;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.CustomOauth2LogoutSuccessHandler;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.CustomOauth2Service;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.CustomOauthAuthenticationSuccessHandler;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.CustomOidcService;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.OcpOauth2Properties;
import com.veldevel.ocp.server.common.config.security.utils.CsrfRequestMatcher;
import com.veldevel.ocp.server.common.config.security.utils.SecurityCookieHelper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2AuthorizationCodeGrantRequest;
import org.springframework.security.oauth2.client.endpoint.RestClientAuthorizationCodeTokenResponseClient;
import org.springframework.security.oauth2.client.http.OAuth2ErrorResponseErrorHandler;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.http.converter.OAuth2AccessTokenResponseHttpMessageConverter;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.web.client.RestClient;

/**
 * Evaluated at startup, so for any value of the property at most one of the three configurations
 * in this package is active.
 */
@Configuration
@Slf4j
@ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('oauth2')")
public class Oauth2SecurityConfiguration {

    @Autowired
    private DaoAuthenticationProvider daoAuthenticationProvider;

    /**
     * Read only for the startup log line in filterChain.
     */
    @Autowired
    private CommonSecurityProperties commonSecurityProperties;

    @Autowired
    public CsrfRequestMatcher csrfRequestMatcher;

    @Autowired
    public AuthenticationEntryPoint authenticationEntryPoint;

    @Autowired
    private CustomOidcService customOidcService;

    @Autowired
    private ClientRegistrationRepository clientRegistrationRepository;

    @Autowired
    private LocalServer localServer;

    @Autowired
    private CustomOauth2Service customOauth2Service;

    @Autowired
    private OcpOauth2Properties ocpOauth2Properties;

    @Autowired
    private OcpSecurityConfiguratorHelper ocpSecurityConfiguratorHelper;

    @Autowired
    private SecurityCookieHelper securityCookieHelper;

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // The DAO provider is still registered next to OAuth2 login. Access is governed only by
        // the helper's matchers, with no /login rule of this chain's own.
        http.authenticationProvider(daoAuthenticationProvider)
                .authorizeHttpRequests(authz -> {
                    ocpSecurityConfiguratorHelper.configureBuiltInMatchers(authz);
                })
                .logout(logout -> {
                    // Clears the same cookies and session as the other chains, but hands off to
                    // the OAuth2 success handler built in logoutSuccessHandler(). That handler
                    // takes the configured logout URI instead of /login.
                    logout.logoutUrl("/api/v2/iam/logout")
                            .deleteCookies("JSESSIONID", "callback")
                            .invalidateHttpSession(true)
                            .permitAll()
                            .logoutSuccessHandler(logoutSuccessHandler());
                })
                .sessionManagement(sessionMgr -> {
                    ocpSecurityConfiguratorHelper.configureSessionMgr(sessionMgr, SessionCreationPolicy.IF_REQUIRED);
                })
                .exceptionHandling(eh -> {
                    eh.authenticationEntryPoint(authenticationEntryPoint);
                });

        // After a provider login succeeds, the handler backed by the cookie helper writes the
        // response instead of Spring's default redirect.
        http.oauth2Login(oauth2 -> {
                oauth2
                        .authorizationEndpoint(o -> {
                            // The resolver is built from the registration repository so it can
                            // find the client for each authorization request before the user is
                            // sent to the provider.
                            o.authorizationRequestResolver(
                                    new CustomOAuth2AuthorizationRequestResolver(clientRegistrationRepository));
                        })
                        .successHandler(new CustomOauthAuthenticationSuccessHandler(securityCookieHelper))
                        .userInfoEndpoint(user -> {
                            // Spring uses the OIDC service when the openid scope is requested and
                            // the plain OAuth2 service otherwise, so the kind of provider decides
                            // which of the two loads the user.
                            user.userService(customOauth2Service)
                                    .oidcUserService(customOidcService);
                        })
                        .tokenEndpoint(token -> {
                            // A fresh token client is built each time this customizer runs. This
                            // client exchanges the authorization code for tokens.
                            token.accessTokenResponseClient(accessTokenResponseClient());
                        });
        });

        ocpSecurityConfiguratorHelper.configureBuiltInConfig(http);

        // Logs the whitelist, the basic-auth flag and the CSRF flag from the common properties
        // once, when the chain bean is created.
        log.info("Local JDBC authentication enabled: whiteList {}, basicAuth {}, CSRF {}",
                commonSecurityProperties.getAuthWhitelist(), commonSecurityProperties.isBasicAuthEnabled(),
                commonSecurityProperties.isCsrfEnabled());
        return http.build();
    }

    /**
     * The URI is read while logout is being configured, so getCustom() must return non-null at
     * that point or chain setup fails with a NullPointerException.
     */
    private LogoutSuccessHandler logoutSuccessHandler() {
        return new CustomOauth2LogoutSuccessHandler(ocpOauth2Properties.getCustom().getLogoutUri(), localServer);
    }

    /**
     * Builds the client that posts the authorization-code grant to the provider's token endpoint
     * and parses the reply. The custom map converter goes onto the token converter first, so the
     * RestClient below is built with it already in place.
     */
    private OAuth2AccessTokenResponseClient<OAuth2AuthorizationCodeGrantRequest> accessTokenResponseClient() {
        RestClientAuthorizationCodeTokenResponseClient client = new RestClientAuthorizationCodeTokenResponseClient();
        OAuth2AccessTokenResponseHttpMessageConverter converter = new OAuth2AccessTokenResponseHttpMessageConverter();
        converter.setAccessTokenResponseConverter(new CustomMapOAuth2AccessTokenResponseConverter());
        // token responses are read through the customized converter
        RestClient restClient = RestClient.builder()
                .messageConverters(messageConverters -> {
                    // Clearing the defaults leaves exactly two converters.
                    // FormHttpMessageConverter writes the form-encoded grant request, and the
                    // token converter reads the reply into an OAuth2AccessTokenResponse. An error
                    // status goes to OAuth2ErrorResponseErrorHandler, which turns the provider's
                    // error body into an OAuth2AuthorizationException.
                    messageConverters.clear();
                    messageConverters.add(new FormHttpMessageConverter());
                    messageConverters.add(converter);
                })
                .defaultStatusHandler(new OAuth2ErrorResponseErrorHandler())
                .build();
        // Without this call the client would keep its own default RestClient and never use the
        // custom converter.
        client.setRestClient(restClient);
        return client;
    }
}
