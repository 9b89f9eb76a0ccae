/*
 * Sets up CAS single sign-on, active only when ocp.iam.auth is "cas" in any case. The outer class
 * builds the CAS pieces: the service URL, an entry point that sends users to the CAS login URL, a
 * CAS 2.0 ticket validator, a provider that loads users through CasUserDetailService, and the
 * filter that processes returned tickets. The nested class injects those beans and assembles the
 * security filter chain. In that chain the CAS provider sits alongside a username/password
 * provider, with logout and session settings and the CAS entry point for unauthenticated requests.
 */
package com.veldevel.ocp.server.common.config.security.conf;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.server.common.config.security.handler.CustomLogoutSuccessHandler;
import com.veldevel.ocp.server.common.config.security.integration.cas.CasProperties;
import com.veldevel.ocp.server.common.config.security.integration.cas.CasUserDetailService;
import com.veldevel.ocp.server.common.config.security.integration.cas.CustomCasAuthenticationEntryPoint;
import com.veldevel.ocp.server.common.config.security.integration.oauth2.CustomOauthAuthenticationSuccessHandler;
import com.veldevel.ocp.server.common.config.security.utils.SecurityCookieHelper;

import jakarta.servlet.http.HttpSessionEvent;

import java.util.Collections;

import org.apereo.cas.client.session.SingleSignOutHttpSessionListener;
import org.apereo.cas.client.validation.Cas20ServiceTicketValidator;
import org.apereo.cas.client.validation.TicketValidator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.cas.ServiceProperties;
import org.springframework.security.cas.authentication.CasAuthenticationProvider;
import org.springframework.security.cas.web.CasAuthenticationFilter;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;

@Configuration
@ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('cas')")
public class CasSecurityConfiguration {

    @Autowired
    private CasProperties casProperties;

    @Autowired
    private SecurityCookieHelper securityCookieHelper;

    @Bean
    public ServiceProperties serviceProperties() {
        ServiceProperties sp = new ServiceProperties();
        sp.setService(casProperties.getServiceUrl());
        // With renew off, CAS is not asked to force a fresh login when a single sign-on session
        // already exists.
        sp.setSendRenew(false);
        return sp;
    }

    @Bean
    public AuthenticationEntryPoint casAuthEntryPoint(ServiceProperties sp) {
        CustomCasAuthenticationEntryPoint entryPoint = new CustomCasAuthenticationEntryPoint(securityCookieHelper);
        entryPoint.setLoginUrl(casProperties.getLoginUrl());
        entryPoint.setServiceProperties(sp);
        return entryPoint;
    }

    @Bean
    public TicketValidator ticketValidator() {
        // Tickets are validated against the CAS server URL using the CAS 2.0 protocol.
        return new Cas20ServiceTicketValidator(casProperties.getServerUrl());
    }

    @Bean
    public CasUserDetailService casUserDetailService() {
        return new CasUserDetailService();
    }

    @Bean
    public CasAuthenticationProvider casAuthenticationProvider(CasUserDetailService casUserDetailService) {
        CasAuthenticationProvider provider = new CasAuthenticationProvider();
        // Inside a @Configuration class these direct calls return the container's singleton beans,
        // so the provider shares the same ServiceProperties and TicketValidator as the other
        // beans.
        provider.setServiceProperties(serviceProperties());
        provider.setTicketValidator(ticketValidator());
        provider.setUserDetailsService(casUserDetailService);
        // The provider requires a key; it uses it to recognise the authentication tokens it issued
        // itself.
        provider.setKey("ocp_cas_provider");
        return provider;
    }

    @Bean
    public SecurityContextLogoutHandler securityContextLogoutHandler() {
        return new SecurityContextLogoutHandler();
    }

    @Bean
    public CasAuthenticationFilter casAuthenticationFilter(
        ServiceProperties sp,
        CasAuthenticationProvider casAuthenticationProvider) {
        CasAuthenticationFilter filter = new CasAuthenticationFilter();
        filter.setServiceProperties(sp);
        // The filter gets its own ProviderManager holding only the CAS provider, so service
        // tickets are never offered to the password provider.
        filter.setAuthenticationManager(new ProviderManager(Collections.singletonList(casAuthenticationProvider)));
        // After a ticket is validated, the success handler shared with the OAuth integration
        // decides where the user goes next.
        filter.setAuthenticationSuccessHandler(new CustomOauthAuthenticationSuccessHandler(securityCookieHelper));
        return filter;
    }

    @Bean
    public CustomLogoutSuccessHandler casLogoutHandler(LocalServer localServer) {
        String logoutUrl = casProperties.getLogoutUrl();
        return new CustomLogoutSuccessHandler(logoutUrl, localServer);
    }

    @EventListener
    public SingleSignOutHttpSessionListener singleSignOutHttpSessionListener(HttpSessionEvent sessionEvent) {
        return new SingleSignOutHttpSessionListener();
    }

    /**
     * Repeats the outer condition, so this chain is built only in CAS mode.
     */
    @Configuration
    @ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('cas')")
    public static class CasWebSecurityConf {

        @Autowired
        private AuthenticationEntryPoint casAuthEntryPoint;

        /**
         * Several AuthenticationProvider beans exist, so autowiring by type falls back to the
         * field name and picks the casAuthenticationProvider bean.
         */
        @Autowired
        private AuthenticationProvider casAuthenticationProvider;

        @Autowired
        private CasAuthenticationFilter casAuthenticationFilter;

        @Autowired
        private CustomLogoutSuccessHandler casLogoutHandler;

        @Autowired
        private OcpSecurityConfiguratorHelper ocpSecurityConfiguratorHelper;

        @Autowired
        private UserDetailsService userDetailsService;

        @Autowired
        private BCryptPasswordEncoder customPasswordEncoder;

        /**
         * With hideUserNotFoundExceptions off, an unknown username surfaces as
         * UsernameNotFoundException rather than a generic bad-credentials error.
         */
        @Bean
        public DaoAuthenticationProvider authenticationProvider() {
            DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
            provider.setHideUserNotFoundExceptions(false);
            provider.setUserDetailsService(this.userDetailsService);
            provider.setPasswordEncoder(customPasswordEncoder);
            return provider;
        }

        @Bean
        public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
            // Providers are tried in registration order: CAS first, then username and password.
            http.authenticationProvider(casAuthenticationProvider)
                .authenticationProvider(authenticationProvider())
                .authorizeHttpRequests(authz -> ocpSecurityConfiguratorHelper.configureBuiltInMatchers(authz))
                .logout(logout -> logout.logoutUrl("/api/v2/iam/logout")
                    .deleteCookies("JSESSIONID", "callback")
                    .invalidateHttpSession(true)
                    .permitAll()
                    .logoutSuccessHandler(casLogoutHandler))
                .sessionManagement(
                    sessionMgr -> ocpSecurityConfiguratorHelper.configureSessionMgr(sessionMgr,
                        SessionCreationPolicy.IF_REQUIRED))
                .requestCache(requestCache -> requestCache.disable())
                .exceptionHandling(eh -> eh.authenticationEntryPoint(casAuthEntryPoint));
            ocpSecurityConfiguratorHelper.configureBuiltInConfig(http);
            // addFilter accepts CasAuthenticationFilter because Spring Security knows this filter
            // type, and puts it at that type's standard position in the chain.
            http.addFilter(casAuthenticationFilter);
            return http.build();
        }
    }
}
