/*
 * Sets up username and password login for the composite authentication mode, and is registered
 * only when the ocp.iam.auth property equals "composite" in any letter case. It adds the DAO
 * provider to the security chain and opens the login page URLs ahead of the shared matchers from
 * the helper. It then configures form login that posts credentials to the API login URL. A custom
 * pre-authentication filter, built with the SSO integration service, is placed at the standard
 * username/password filter position and limited to POST requests to that same URL.
 */
package com.veldevel.ocp.server.common.config.security.configurator;

import com.veldevel.ocp.security.service.SsoIntegrationService;
import com.veldevel.ocp.server.common.config.security.conf.OcpSecurityConfiguratorHelper;
import com.veldevel.ocp.server.common.config.security.filter.PreUsernamePasswordAuthenticationFilter;
import com.veldevel.ocp.server.common.config.security.handler.CustomAuthenticationFailureHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('composite')")
public class FormLoginSecurityConfigurator implements OcpSecurityConfigurator {

    @Autowired
    private DaoAuthenticationProvider daoAuthenticationProvider;
    @Autowired
    private OcpSecurityConfiguratorHelper ocpSecurityConfiguratorHelper;
    @Autowired
    private CustomAuthenticationFailureHandler customAuthenticationFailureHandler;
    @Autowired
    private AuthenticationSuccessHandler authenticationSuccessHandler;

    @Autowired
    private SsoIntegrationService ssoIntegrationService;

    @Override
    public void configure(HttpSecurity http) throws Exception {
        // The regex also matches paths such as /login/ and, because the query string takes part in
        // matching, /login?error. It is declared before the helper's matchers because the first
        // matching rule wins, so no broader rule from the helper can shadow it.
        http.authenticationProvider(daoAuthenticationProvider)
                .authorizeHttpRequests((authz) -> {
                    ((AuthorizeHttpRequestsConfigurer.AuthorizedUrl)
                            authz.requestMatchers(RegexRequestMatcher.regexMatcher("/login.*")))
                            .permitAll();
                    ocpSecurityConfiguratorHelper.configureBuiltInMatchers(authz);
                });

        String processingUrl = "/api/v2/iam/login";
        http.formLogin(formLogin -> formLogin.loginPage("/login").permitAll()
                .loginProcessingUrl(processingUrl)
                .successHandler(authenticationSuccessHandler)
                .failureHandler(customAuthenticationFailureHandler));

        PreUsernamePasswordAuthenticationFilter usernamePasswordFilter =
                new PreUsernamePasswordAuthenticationFilter(ssoIntegrationService);
        // Only a POST to /api/v2/iam/login triggers this filter's authentication attempt; a GET to
        // the same URL passes through it untouched.
        usernamePasswordFilter.setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher(processingUrl, "POST"));
        http.addFilterAt(usernamePasswordFilter, UsernamePasswordAuthenticationFilter.class);
    }
}
