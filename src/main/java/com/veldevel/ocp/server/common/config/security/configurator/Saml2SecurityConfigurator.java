/*
 * Configures SAML 2 login for the composite authentication mode, and is registered only when
 * ocp.iam.auth equals "composite" ignoring case. Relying party registrations come from the OCP
 * repository. Responses are authenticated solely by an OpenSAML 5 provider whose response
 * converter maps the asserted identity to a local user. Success and failure go to the same
 * handlers the OAuth2 configurator uses, and a response for a test integration is stopped inside
 * the converter by throwing an exception instead of completing login.
 */
package com.veldevel.ocp.server.common.config.security.configurator;

import com.veldevel.ocp.core.exception.OcpTestLoginTerminatedException;
import com.veldevel.ocp.core.security.model.AuthenticatedSaml2User;
import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.security.model.TestSsoIntegrationConfig;
import com.veldevel.ocp.security.service.SsoIntegrationService;
import com.veldevel.ocp.server.common.config.security.handler.CompositeAuthenticationFailureHandler;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.CustomOauthAuthenticationSuccessHandler;
import com.veldevel.ocp.server.common.config.security.integration.saml2.OcpSaml2RegistrationRepository;
import com.veldevel.ocp.server.common.config.security.integration.saml2.Saml2UserDetailService2;
import com.veldevel.ocp.server.common.config.security.utils.SecurityCookieHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('composite')")
public class Saml2SecurityConfigurator implements OcpSecurityConfigurator {

    @Autowired
    private Saml2UserDetailService2 saml2UserDetailService;
    @Autowired
    private SecurityCookieHelper securityCookieHelper;
    @Autowired
    private OcpSaml2RegistrationRepository ocpSaml2RegistrationRepository;
    @Autowired
    private CompositeAuthenticationFailureHandler compositeAuthenticationFailureHandler;

    @Autowired
    private SsoIntegrationService ssoIntegrationService;

    @Override
    public void configure(HttpSecurity http) throws Exception {
        OpenSaml5AuthenticationProvider authenticationProvider = new OpenSaml5AuthenticationProvider();
        authenticationProvider.setResponseAuthenticationConverter(respConverter());

        // Wrapping the provider in its own ProviderManager means SAML responses are checked only
        // by this provider, not by the DAO provider or any other provider added to HttpSecurity.
        http.saml2Login(saml2 -> saml2
                .relyingPartyRegistrationRepository(ocpSaml2RegistrationRepository)
                .authenticationManager(new ProviderManager(authenticationProvider))
                .failureHandler(compositeAuthenticationFailureHandler)
                .successHandler(new CustomOauthAuthenticationSuccessHandler(securityCookieHelper)));
    }

    private Converter<OpenSaml5AuthenticationProvider.ResponseToken, Saml2Authentication> respConverter() {
        Converter<OpenSaml5AuthenticationProvider.ResponseToken, Saml2Authentication> delegate =
                OpenSaml5AuthenticationProvider.createDefaultResponseAuthenticationConverter();
        // Runs the default conversion first, then swaps in the local user as principal while
        // keeping the raw SAML response.
        return (responseToken) -> {
            Saml2Authentication authentication = delegate.convert(responseToken);
            // A null result from the default converter is passed on unchanged, which skips user
            // creation and the test check.
            if (authentication == null) {
                return null;
            }
            AuthenticatedSaml2User principal =
                    saml2UserDetailService.getOrCreateSaml2User(authentication);
            // Authorities come from the local user, not from the assertion, so roles are whatever
            // the stored account grants.
            Saml2Authentication saml2Authentication = new Saml2Authentication(principal,
                    authentication.getSaml2Response(),
                    principal.obtainAuthenticatedUser().getAuthorities());

            // check if this is a test login
            String registrationId = responseToken.getToken().getRelyingPartyRegistration().getRegistrationId();
            // The user has already been fetched or created by this point, so that also happens for
            // test logins; a null or non-test config falls through to the normal return.
            SsoIntegrationConfig config = ssoIntegrationService.findByName(registrationId);
            if (config instanceof TestSsoIntegrationConfig) {
                TestSsoIntegrationConfig testConfig = (TestSsoIntegrationConfig)config;
                // The exception carries the test login id and the raw SAML response, ending the
                // flow without returning an authentication.
                throw OcpTestLoginTerminatedException.testLoginOk(testConfig.getTestLoginId(),
                        saml2Authentication.getSaml2Response());
            }
            return saml2Authentication;
        };
    }
}
