/*
 * Serves Spring Security client registrations built on demand from the SSO integration configs
 * behind SsoIntegrationService, and is active only when ocp.iam.auth is composite.
 * findByRegistrationId looks up the config whose name equals the registration id. For the OAuth2
 * or OIDC types it converts that config with buildClientRegistration. Nothing is cached, so each
 * call queries the service again.
 */
package com.veldevel.ocp.server.common.config.security.integration.oauth2;

import com.veldevel.ocp.security.model.Oauth2SsoParameter;
import com.veldevel.ocp.security.model.OidcSsoParameter;
import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.security.model.SsoType;
import com.veldevel.ocp.security.service.SsoIntegrationService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Slf4j
@Component
@ConditionalOnProperty(value = "ocp.iam.auth", havingValue = "composite")
public class OcpOauth2ClientRegistrationRepository
        implements ClientRegistrationRepository {


    @Autowired
    private SsoIntegrationService ssoIntegrationService;

    /**
     * Casts the SSO parameter to the class that matches the config type and lets it build the
     * registration under the config name; any other type throws a RuntimeException that includes
     * the config.
     */
    private ClientRegistration buildClientRegistration(SsoIntegrationConfig config) {
        String name = config.getName();
        switch (config.getType()) {
            case OAuth2:
                Oauth2SsoParameter ssoParameter = (Oauth2SsoParameter) config.getSsoParameter();
                return ssoParameter.toClientRegistration(name);
            case OIDC:
                OidcSsoParameter oidcParam = (OidcSsoParameter) config.getSsoParameter();
                return oidcParam.toClientRegistration(name);
            default:
                throw new RuntimeException("Illegal sso integration config, config=" + config);
        }
    }

    @Override
    public ClientRegistration findByRegistrationId(String registrationId) {
        // A null, empty or whitespace-only id throws IllegalArgumentException before any lookup.
        Assert.hasText(registrationId, "registrationId cannot be empty");

        SsoIntegrationConfig ssoConfig = ssoIntegrationService.findByName(registrationId);
        ClientRegistration cr = null;
        // Returning null for an unknown name, or for an SSO type other than OAuth2 and OIDC,
        // follows the repository contract for a registration that does not exist.
        if (ssoConfig != null
                && (ssoConfig.getType() == SsoType.OAuth2 || ssoConfig.getType() == SsoType.OIDC)) {
            cr = buildClientRegistration(ssoConfig);
        }
        return cr;
    }
}
