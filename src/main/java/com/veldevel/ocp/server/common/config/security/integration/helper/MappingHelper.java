package com.veldevel.ocp.server.common.config.security.integration.helper;

import com.veldevel.ocp.security.model.Oauth2SsoParameter;
import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.security.service.SsoIntegrationService;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.OcpOauth2Properties;

import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Tells which user-info attributes of an OAuth2 or OIDC registration give the user and a new user's roles. */
@Component
public class MappingHelper {

    @Autowired(required = false)
    private OcpOauth2Properties ocpOauth2Properties;

    @Autowired
    private SsoIntegrationService ssoIntegrationService;

    /**
     * Returns the SSO integration behind the registration, or null in the oauth2 mode, whose one registration comes
     * from the properties.
     */
    public SsoIntegrationConfig findSsoIntegration(String registrationId) {
        // A non-null properties bean marks the oauth2 mode; only without it are integrations
        // looked up by registration id.
        return ocpOauth2Properties == null ? ssoIntegrationService.findByName(registrationId) : null;
    }

    /** Returns the mapping of the integration, or of the properties when the integration is null. */
    public MappingConfig getMappingConfig(SsoIntegrationConfig integration) {
        // The properties mode is the only one that sets a nested attribute field; integrations
        // leave it null, so their user info is never unnested.
        if (integration == null) {
            OcpOauth2Properties.CustomProperties custom = ocpOauth2Properties.getCustom();
            return MappingConfig.builder()
                    .usernameAttribute(ocpOauth2Properties.getProvider().getUserNameAttribute())
                    .emailAttribute(custom.getEmailField())
                    .departmentAttribute(custom.getDepartmentField())
                    .nestedAttributeField(custom.getNestedAttributeField())
                    .roles(custom.getDefaultRoleNames())
                    .build();
        }
        // The integration must carry OAuth2 parameters; any other parameter type fails this cast.
        Oauth2SsoParameter parameter = (Oauth2SsoParameter) integration.getSsoParameter();
        return MappingConfig.builder()
                .usernameAttribute(parameter.getUserNameAttribute())
                .emailAttribute(parameter.getEmailAttribute())
                .departmentAttribute(parameter.getDepartmentAttribute())
                .roles(integration.getDefaultRoleNames())
                .build();
    }

    @Data
    @Builder
    public static class MappingConfig {

        private String usernameAttribute;

        private String emailAttribute;

        private String departmentAttribute;

        private String nestedAttributeField;

        private List<String> roles;
    }
}
