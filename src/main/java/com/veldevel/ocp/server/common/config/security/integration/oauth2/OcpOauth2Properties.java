/*
 * Binds the settings under ocp.auth.oauth2 into three nested groups: provider endpoints, client
 * registration and custom mapping settings. The class is registered only when ocp.iam.auth equals
 * oauth2, ignoring case. Spring fills the fields through the Lombok setters, and anything not
 * configured stays null except the defaults set below.
 */
package com.veldevel.ocp.server.common.config.security.integration.oauth2;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('oauth2')")
@Configuration
@ConfigurationProperties(prefix = "ocp.auth.oauth2")
@Getter
@Setter
public class OcpOauth2Properties {
    private Provider provider;

    private Registration registration;

    private CustomProperties custom;


    @Getter
    @Setter
    public static class Provider {
        private String authorizationUri;
        private String tokenUri;
        private String userInfoUri;
        /**
         * Defaults to header, which becomes an AuthenticationMethod when the client registration
         * is built.
         */
        private String userInfoAuthenticationMethod = "header";
        private String userNameAttribute;
        private String jwkSetUri;
        private String issuerUri;
    }

    @Getter
    @Setter
    public static class Registration {
        private String provider = "ocp";
        private String clientId;
        private String clientSecret;
        /**
         * Defaults to client_secret_basic unless the configuration names another method.
         */
        private String clientAuthenticationMethod = "client_secret_basic";
        private String authorizationGrantType;
        private String redirectUri;
        /**
         * Held as a Set, so a scope repeated in the configuration is kept only once.
         */
        private Set<String> scope;
        private String clientName;
    }

    @Getter
    @Setter
    public static class CustomProperties {
        private List<String> defaultRoleNames;
        private String userProfileViewType;
        private String nestedAttributeField;
        private String emailField;
        private String organizationField;
        private String departmentField;
        private String logoutUri;
    }
}
