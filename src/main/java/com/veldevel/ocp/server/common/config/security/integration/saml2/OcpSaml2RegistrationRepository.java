/*
 * Resolves SAML 2.0 relying-party registrations on demand from stored SSO integration configs, and
 * is active only when ocp.iam.auth is composite. Each lookup asks SsoIntegrationService by name,
 * so a config added or changed there is seen on the next request.
 */
package com.veldevel.ocp.server.common.config.security.integration.saml2;

import com.veldevel.ocp.security.model.Saml2SsoParameter;
import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.security.model.SsoType;
import com.veldevel.ocp.security.service.SsoIntegrationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "ocp.iam.auth", havingValue = "composite")
public class OcpSaml2RegistrationRepository implements RelyingPartyRegistrationRepository {

    @Autowired
    private SsoIntegrationService ssoIntegrationService;

    @Override
    public RelyingPartyRegistration findByRegistrationId(String registrationIId) {
        // The registration id is used as the integration name. A missing config, or one of another
        // SSO type, yields null, which is the repository's signal that no such registration
        // exists.
        SsoIntegrationConfig ssoConfig = ssoIntegrationService.findByName(registrationIId);
        RelyingPartyRegistration rpr = null;
        if (ssoConfig != null && ssoConfig.getType() == SsoType.SAML2) {
            String registrationId = ssoConfig.getName();
            Saml2SsoParameter parameter = (Saml2SsoParameter) ssoConfig.getSsoParameter();
            rpr = parameter.toRelyingPartyRegistration(registrationId);
        }
        return rpr;
    }
}
