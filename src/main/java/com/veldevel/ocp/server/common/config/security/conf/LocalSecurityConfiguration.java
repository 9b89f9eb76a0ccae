/*
 * Builds the security filter chain used when ocp.iam.auth is local, ignoring case:
 * username/password sign-in through a form, checked by the injected DAO provider. The /login pages
 * are opened to everyone ahead of the helper's shared matchers. Form posts go to
 * /api/v2/iam/login, and the injected success and failure handlers write the response. Logout,
 * session policy, entry point and the two filters around the username/password step use the same
 * calls and values as the composite chain.
 */
package com.veldevel.ocp.server.common.config.security.conf;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.property.PropertyManager;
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
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;

@Configuration
@Slf4j
@ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('local')")
public class LocalSecurityConfiguration {

    @Autowired
    public AuthenticationEntryPoint authenticationEntryPoint;

    @Autowired
    private DaoAuthenticationProvider daoAuthenticationProvider;

    @Autowired
    private AuthenticationFailureHandler authenticationFailureHandler;

    @Autowired
    private AuthenticationSuccessHandler authenticationSuccessHandler;

    @Autowired
    private LocalServer localServer;

    @Autowired
    private OcpSecurityConfiguratorHelper ocpSecurityConfiguratorHelper;

    @Autowired
    private ClientLoginAttemptManager clientLoginAttemptManager;

    @Autowired
    private I18nService i18nService;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private UserService userService;

    @Bean
    @SuppressWarnings("java:S4502")
    public SecurityFilterChain localFilterChain(HttpSecurity http) throws Exception {
        // Registering the DAO provider on this chain makes it the provider that checks form
        // credentials. No other provider is added here.
        http.authenticationProvider(daoAuthenticationProvider)
                .authorizeHttpRequests(authz -> {
                    // RegexRequestMatcher needs a full match, so .* admits /login, /login?error
                    // and /login/anything, and also paths such as /loginx. This rule is placed
                    // before the helper's matchers because the first rule that matches a request
                    // decides it.
                    authz.requestMatchers(RegexRequestMatcher.regexMatcher("/login.*")).permitAll();
                    ocpSecurityConfiguratorHelper.configureBuiltInMatchers(authz);
                })

                .formLogin(formLogin -> {
                    // GET /login is the page users see, while the form must be posted to
                    // /api/v2/iam/login, where UsernamePasswordAuthenticationFilter picks it up.
                    // permitAll opens both URLs. The two handlers replace Spring's default
                    // redirects after success and failure.
                    formLogin.loginPage("/login")
                            .permitAll()
                            .loginProcessingUrl("/api/v2/iam/login")
                            .successHandler(authenticationSuccessHandler)
                            .failureHandler(authenticationFailureHandler);
                })
                .logout(logout -> {
                    // Same logout settings as the composite chain: URL, the two cleared cookies,
                    // session invalidation and a handler targeting /login.
                    logout.logoutUrl("/api/v2/iam/logout")
                            .deleteCookies("JSESSIONID", "callback")
                            .invalidateHttpSession(true)
                            .permitAll()
                            .logoutSuccessHandler(new CustomLogoutSuccessHandler("/login", localServer));
                })

                .sessionManagement(sessionMgr -> {
                    ocpSecurityConfiguratorHelper.configureSessionMgr(sessionMgr, SessionCreationPolicy.IF_REQUIRED);
                })
                .exceptionHandling(eh -> {
                    eh.authenticationEntryPoint(authenticationEntryPoint);
                });

        // Runs after all the fluent settings above and before the filters are inserted, in the
        // same order as the composite chain.
        ocpSecurityConfiguratorHelper.configureBuiltInConfig(http);

        PreAuthenticationFilter preAuthenticationFilter = new PreAuthenticationFilter(
                clientLoginAttemptManager, i18nService, propertyManager, localServer);
        CredentialsExpiredFilter credentialsExpiredFilter = new CredentialsExpiredFilter(propertyManager, userService);
        // On a login post the first filter runs before the DAO provider is consulted, and the
        // second runs right after UsernamePasswordAuthenticationFilter.
        http.addFilterBefore(preAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
                .addFilterAfter(credentialsExpiredFilter, UsernamePasswordAuthenticationFilter.class);

        return http.build();
    }

}
