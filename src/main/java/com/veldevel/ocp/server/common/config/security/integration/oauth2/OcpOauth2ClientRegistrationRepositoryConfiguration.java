/*
 * Supplies one fixed OAuth2 client registration built from OcpOauth2Properties when ocp.iam.auth
 * equals oauth2, compared ignoring case. The bean method wraps the registration from
 * toOauth2ClientProperties in an in-memory repository. The properties are therefore read once,
 * when the bean is created, and later changes to them are not seen.
 */
package com.veldevel.ocp.server.common.config.security.integration.oauth2;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthenticationMethod;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;

@Configuration(proxyBeanMethods = false)
@ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('oauth2')")
@EnableConfigurationProperties(OcpOauth2Properties.class)
class OcpOauth2ClientRegistrationRepositoryConfiguration {

    @Bean
    InMemoryClientRegistrationRepository clientRegistrationRepository(OcpOauth2Properties ocpOauth2Properties)
            throws Exception {
        return new InMemoryClientRegistrationRepository(toOauth2ClientProperties(ocpOauth2Properties));
    }

    /**
     * Copies the registration and provider settings into the Spring builder under the id ocp.
     * String settings such as the client authentication method, grant type and user-info method
     * become Spring value types through their constructors. If the registration or provider block
     * is not configured, its getter returns null and this throws NullPointerException; build()
     * rejects a registration that lacks fields its grant type requires.
     */
    private ClientRegistration toOauth2ClientProperties(OcpOauth2Properties p) {

        return ClientRegistration
                .withRegistrationId("ocp")
                .clientId(p.getRegistration().getClientId())
                .clientSecret(p.getRegistration().getClientSecret())
                .clientAuthenticationMethod(new ClientAuthenticationMethod(
                        p.getRegistration().getClientAuthenticationMethod()))
                .authorizationGrantType(new AuthorizationGrantType(p.getRegistration().getAuthorizationGrantType()))
                .redirectUri(p.getRegistration().getRedirectUri())
                .scope(p.getRegistration().getScope())
                .authorizationUri(p.getProvider().getAuthorizationUri())
                .tokenUri(p.getProvider().getTokenUri())
                .userInfoUri(p.getProvider().getUserInfoUri())
                .userInfoAuthenticationMethod(new AuthenticationMethod(
                        p.getProvider().getUserInfoAuthenticationMethod()))
                .userNameAttributeName(p.getProvider().getUserNameAttribute())
                .jwkSetUri(p.getProvider().getJwkSetUri())
                .issuerUri(p.getProvider().getIssuerUri())
                .build();
    }
}
