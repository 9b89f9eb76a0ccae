/*
 * Builds the one security filter chain used when ocp.iam.auth is composite, ignoring case. It
 * stacks form login, OAuth2 and, when OpenSAML is on the classpath, SAML2 sign-in onto a single
 * HttpSecurity. The three configurators each get the same builder in turn. Shared logout, session,
 * entry-point and helper settings are then added before the chain is built. Two filters built here
 * with new sit on either side of the username/password step.
 */
package com.veldevel.ocp.server.common.config.security.conf;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.server.common.config.security.configurator.FormLoginSecurityConfigurator;
import com.veldevel.ocp.server.common.config.security.configurator.Oauth2SecurityConfigurator;
import com.veldevel.ocp.server.common.config.security.configurator.Saml2SecurityConfigurator;
import com.veldevel.ocp.server.common.config.security.filter.CredentialsExpiredFilter;
import com.veldevel.ocp.server.common.config.security.filter.PreAuthenticationFilter;
import com.veldevel.ocp.server.common.config.security.handler.CustomLogoutSuccessHandler;
import com.veldevel.ocp.server.common.config.security.manager.ClientLoginAttemptManager;
import com.veldevel.ocp.service.iam.user.UserService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.util.ClassUtils;

/**
 * Spring evaluates this SpEL condition at startup, so Composite or COMPOSITE also match. The
 * sibling configurations require local or oauth2, so at most one of the three registers a chain
 * for any value.
 */
@Configuration
@Slf4j
@ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('composite')")
public class CompositeSecurityConfiguration {

    @Autowired
    public AuthenticationEntryPoint authenticationEntryPoint;

    @Autowired
    private ClientLoginAttemptManager clientLoginAttemptManager;

    @Autowired
    private I18nService i18nService;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private LocalServer localServer;

    @Autowired
    private OcpSecurityConfiguratorHelper ocpSecurityConfiguratorHelper;

    @Autowired
    private FormLoginSecurityConfigurator formLoginSecurityConfigurator;

    @Autowired
    private Oauth2SecurityConfigurator oauth2SecurityConfigurator;

    @Autowired
    private Saml2SecurityConfigurator saml2SecurityConfigurator;

    @Autowired
    private UserService userService;

    @Bean
    public SecurityFilterChain localFilterChain(HttpSecurity http) throws Exception {
        // Each configurator changes the shared builder. The logout and session calls below run
        // later, so they win for any setting a configurator also touches.
        formLoginSecurityConfigurator.configure(http);
        oauth2SecurityConfigurator.configure(http);
        // Without OpenSAML (not served) SAML2 login cannot run; the other sign-ins still can.
        if (ClassUtils.isPresent("org.opensaml.core.xml.XMLObject", getClass().getClassLoader())) {
            saml2SecurityConfigurator.configure(http);
        } else {
            log.warn("SAML2 sign-in is off: OpenSAML (org.opensaml.core.xml.XMLObject) is not on the classpath");
        }

        // Requests to /api/v2/iam/logout end the session by clearing the JSESSIONID and callback
        // cookies and invalidating the HTTP session. permitAll keeps the URL reachable without
        // being signed in, and the success handler is given /login as its target.
        http.logout(logout -> {
            logout.logoutUrl("/api/v2/iam/logout")
                    .deleteCookies("JSESSIONID", "callback")
                    .invalidateHttpSession(true)
                    .permitAll()
                    .logoutSuccessHandler(new CustomLogoutSuccessHandler("/login", localServer));
        });
        // IF_REQUIRED lets Spring create a session only when a step needs one. All three
        // configurations pass this same policy through the helper.
        http.sessionManagement(sessionMgr -> {
            ocpSecurityConfiguratorHelper.configureSessionMgr(sessionMgr, SessionCreationPolicy.IF_REQUIRED);
        });
        // Unauthenticated requests to protected URLs go to the injected entry point instead of
        // Spring's default.
        http.exceptionHandling(eh -> {
            eh.authenticationEntryPoint(authenticationEntryPoint);
        });

        // Runs after every sign-in configurator and before the custom filters are inserted, in the
        // same order as the local chain.
        ocpSecurityConfiguratorHelper.configureBuiltInConfig(http);

        PreAuthenticationFilter preAuthenticationFilter = new PreAuthenticationFilter(
                clientLoginAttemptManager, i18nService, propertyManager, localServer);
        CredentialsExpiredFilter credentialsExpiredFilter = new CredentialsExpiredFilter(propertyManager, userService);
        // The pre-authentication filter sits just ahead of UsernamePasswordAuthenticationFilter,
        // so it sees form-login posts before credentials are checked. The credentials-expired
        // filter runs right after that filter.
        http.addFilterBefore(preAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
                .addFilterAfter(credentialsExpiredFilter, UsernamePasswordAuthenticationFilter.class);

        // build() fixes the configuration, and Spring rejects changes to http after this call.
        return http.build();
    }
}
