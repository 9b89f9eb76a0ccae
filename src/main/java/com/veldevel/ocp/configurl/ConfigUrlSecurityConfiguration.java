/*
 * Adds a filter chain for config-server calls. It handles a request only when its path is under
 * /services and its Action parameter is one of the listed names, and it lets such requests through
 * without authentication or CSRF checks.
 */
package com.veldevel.ocp.configurl;

import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.AndRequestMatcher;

/** Lets database servers and proxies call the config server's /services actions without signing in. */
@Configuration
public class ConfigUrlSecurityConfiguration {

    /**
     * Any other Action, under /services or not, is left to the application's other filter chains.
     */
    private static final Set<String> ACTIONS = Set.of("ObRootServiceInfo", "ObRootServiceRegister",
            "DeleteObRootServiceInfoByClusterName", "ObRootServiceUnregister", "ObIDCRegionInfo", "GetObProxyConfig",
            "GetObRootServiceInfoUrlTemplate", "GetObTenantInfoByServiceNames", "GetAllServiceNames",
            "RegisterObTenantInfo", "ModifyTenantInfo", "DeleteTenantInfo");

    /**
     * Order 1 puts this chain ahead of later ones, and Spring Security uses the first chain whose
     * matcher fits.
     */
    @Bean
    @Order(1)
    public SecurityFilterChain configUrlFilterChain(HttpSecurity http) throws Exception {
        return http.securityMatcher(new AndRequestMatcher(PathPatternRequestMatcher.withDefaults()
                        .matcher("/services/**"), request -> ACTIONS.contains(request.getParameter("Action"))))
                .authorizeHttpRequests(authz -> authz.anyRequest().permitAll()).csrf(csrf -> csrf.disable()).build();
    }
}
