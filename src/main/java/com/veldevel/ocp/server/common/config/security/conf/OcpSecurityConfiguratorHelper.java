package com.veldevel.ocp.server.common.config.security.conf;

import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.server.common.config.security.manager.ClientLoginAttemptManager;
import com.veldevel.ocp.server.common.config.security.utils.CsrfRequestMatcher;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer;
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer;
import org.springframework.security.config.annotation.web.configurers.SessionManagementConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.stereotype.Component;

/**
 * The parts of the security chain that every sign-in mode shares: which paths are open, sessions,
 * CSRF, headers and HTTP Basic.
 */
@Slf4j
@Component
public class OcpSecurityConfiguratorHelper {

    private final CommonSecurityProperties commonSecurityProperties;

    private final ObjectProvider<CsrfRequestMatcher> csrfRequestMatcher;

    private final AuthenticationEntryPoint authenticationEntryPoint;

    private final ClientLoginAttemptManager clientLoginAttemptManager;

    public OcpSecurityConfiguratorHelper(CommonSecurityProperties commonSecurityProperties,
            ObjectProvider<CsrfRequestMatcher> csrfRequestMatcher,
            @Qualifier("authenticationEntryPoint") AuthenticationEntryPoint authenticationEntryPoint,
            ClientLoginAttemptManager clientLoginAttemptManager) {
        this.commonSecurityProperties = commonSecurityProperties;
        this.csrfRequestMatcher = csrfRequestMatcher;
        this.authenticationEntryPoint = authenticationEntryPoint;
        this.clientLoginAttemptManager = clientLoginAttemptManager;
    }

    /**
     * Opens the sign-in call, the error page, the pages shown before sign-in and the configured
     * whitelist; every other request needs a signed-in user. Rules added before this call win.
     */
    public void configureBuiltInMatchers(
            AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry authz) {
        PathPatternRequestMatcher.Builder paths = PathPatternRequestMatcher.withDefaults();
        authz.requestMatchers(paths.matcher(HttpMethod.POST, "/api/v2/iam/login"), paths.matcher("/error"))
                .permitAll();
        OcpConstant.INNER_URIS.forEach(uri -> authz.requestMatchers(paths.matcher(uri)).permitAll());
        commonSecurityProperties.getAuthWhitelist()
                .forEach(pattern -> authz.requestMatchers(paths.matcher(pattern)).permitAll());
        authz.anyRequest().authenticated();
    }

    public void configureSessionMgr(SessionManagementConfigurer<HttpSecurity> sessionMgr,
            SessionCreationPolicy sessionCreationPolicy) {
        sessionMgr.sessionCreationPolicy(sessionCreationPolicy);
    }

    /**
     * CSRF is checked only when the CSRF matcher bean exists (ocp.iam.csrf.enabled=true), with the
     * token in the XSRF-TOKEN cookie that the web app sends back; pages may be framed only by the
     * same origin; HTTP Basic is accepted only when switched on, its failures counted per client.
     */
    public void configureBuiltInConfig(HttpSecurity http) throws Exception {
        CsrfRequestMatcher matcher = csrfRequestMatcher.getIfAvailable();
        if (matcher == null) {
            http.csrf(csrf -> csrf.disable());
        } else {
            http.csrf(csrf -> csrf.requireCsrfProtectionMatcher(matcher)
                    .csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse()));
        }
        http.headers(headers -> headers.frameOptions(HeadersConfigurer.FrameOptionsConfig::sameOrigin));
        if (commonSecurityProperties.isBasicAuthEnabled()) {
            http.httpBasic(basic -> basic.authenticationEntryPoint((request, response, exception) -> {
                clientLoginAttemptManager.increaseClientAttempt(request);
                authenticationEntryPoint.commence(request, response, exception);
            }));
        }
        log.info("Security chain: whitelist {}, basicAuth {}, CSRF {}", commonSecurityProperties.getAuthWhitelist(),
                commonSecurityProperties.isBasicAuthEnabled(), matcher != null);
    }
}
