/*
 * Defines security beans used whatever the login mode: method-level access control with a custom
 * expression handler, two BCrypt encoders, a JDBC-backed user lookup, and a password
 * authentication provider. Some beans exist only under properties: the CSRF matcher and the
 * X-Content-Type-Options filter need their flags set to "true", the user lookup is skipped when
 * ocp.env is "oas", and the success handler exists only when ocp.iam.auth is "local" or
 * "composite". A customizer also lists static and public paths that bypass the security filter
 * chain entirely.
 */
package com.veldevel.ocp.server.common.config.security.conf;

import com.google.common.collect.Lists;
import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.security.acl.resourcesupplier.ResourceSupplierManager;
import com.veldevel.ocp.core.security.authorization.CustomMethodSecurityExpressionHandler;
import com.veldevel.ocp.core.security.util.CustomBCryptPasswordEncoder;
import com.veldevel.ocp.server.common.config.security.handler.CustomAuthenticationSuccessHandler;
import com.veldevel.ocp.server.common.config.security.service.JdbcUserDetailsService;
import com.veldevel.ocp.server.common.config.security.utils.CsrfRequestMatcher;
import com.veldevel.ocp.server.common.config.security.utils.SecurityCookieHelper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.header.HeaderWriter;
import org.springframework.security.web.header.HeaderWriterFilter;
import org.springframework.security.web.header.writers.XContentTypeOptionsHeaderWriter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

@Configuration
@EnableMethodSecurity
@Slf4j
public class CommonSecurityConfiguration {

    @Bean
    public MethodSecurityExpressionHandler createExpressionHandler(
        ResourceSupplierManager resourceSupplierManager) {
        MethodSecurityExpressionHandler methodSecurityExpressionHandler = new CustomMethodSecurityExpressionHandler(
            resourceSupplierManager);
        log.info("Method-level access control enabled.");
        return methodSecurityExpressionHandler;
    }

    @Bean
    public BCryptPasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    /**
     * Two BCryptPasswordEncoder beans exist, so injecting by type alone is ambiguous; consumers
     * pick this one by qualifier or by a field named customPasswordEncoder.
     */
    @Bean
    public BCryptPasswordEncoder customPasswordEncoder() {
        return new CustomBCryptPasswordEncoder();
    }

    @Bean
    @ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
    public UserDetailsService userDetailsService() {
        return new JdbcUserDetailsService();
    }

    @Bean
    @ConditionalOnProperty(name = {"ocp.iam.csrf.enabled"},
                           havingValue = "true")
    public CsrfRequestMatcher csrfRequestMatcher() {
        return new CsrfRequestMatcher();
    }

    @Bean
    @ConditionalOnProperty(name = {"ocp.security.static.x-content-type-options.enabled"},
                           havingValue = "true")
    public HeaderWriterFilter xContentTypeOptionsHeaderWriterFilter() {
        // The filter adds "X-Content-Type-Options: nosniff" to responses.
        return new HeaderWriterFilter(Lists.<HeaderWriter>newArrayList(new XContentTypeOptionsHeaderWriter()));
    }

    @Bean
    public WebSecurityCustomizer webSecurityCustomizer() {
        // Urls whitelist that don't need security check
        String[] ignoreUrls = new String[]{"/assets/**", "/index.html",
                "/**/*.js", "/**/*.css", "/webjars/**", "/**/*.svg",
                // 登录页
                "/login",
                "/docs/**", "/favicon.ico", "/static/**",
                "/**/*.woff", "/**/*.woff2", "/**/*.ttf", "/**/*.tif",
                "/**/*.json", "/**/*.gif", "/**/*.jpg", "/**/*.png",
                // 应用预加载页
                "/pre_login_loading",
                // 统计页面
                "/app/stats", "/app/stats/**"};
        final AntPathRequestMatcher[] antPathRequestMatchers = new AntPathRequestMatcher[ignoreUrls.length];
        for (int i = 0; i < ignoreUrls.length; i++) {
            antPathRequestMatchers[i] = new AntPathRequestMatcher(ignoreUrls[i]);
        }
        // Ignored paths skip the whole security filter chain, so no authentication, CSRF check or
        // security headers apply to them.
        return (web) -> web.ignoring()
            .requestMatchers(antPathRequestMatchers);
    }

    @Bean
    public DaoAuthenticationProvider daoAuthenticationProvider(UserDetailsService userDetailsService,
        @Qualifier("customPasswordEncoder") BCryptPasswordEncoder customPasswordEncoder) {
        // Same settings as the provider built in CAS mode: user-not-found errors stay visible and
        // passwords are checked with the custom encoder.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setHideUserNotFoundExceptions(false);
        provider.setUserDetailsService(userDetailsService);
        provider.setPasswordEncoder(customPasswordEncoder);
        return provider;
    }

    @Bean
    @ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('local') || '${ocp.iam.auth}'.equalsIgnoreCase('composite') ")
    public AuthenticationSuccessHandler authenticationSuccessHandler(final LocalServer localServer,
        SecurityCookieHelper securityCookieHelper) {
        return new CustomAuthenticationSuccessHandler(localServer, securityCookieHelper);
    }
}
