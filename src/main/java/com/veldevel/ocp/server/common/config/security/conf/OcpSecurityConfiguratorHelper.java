/*
 * Applies the parts of a Spring Security chain that every sign-in mode shares: the open paths, the
 * session policy, CSRF, the frame header, optional HTTP Basic, and the access-key filters.
 * configureBuiltInMatchers must be called inside an authorizeHttpRequests block. Because it ends
 * with anyRequest().authenticated(), no matcher can be added after it. configureBuiltInConfig
 * places the content-cache filter right after SecurityContextHolderFilter and both access-key
 * filters just before BasicAuthenticationFilter.
 */
package com.veldevel.ocp.server.common.config.security.conf;

import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.server.common.config.security.accesskey.AccessKeyAuthenticationFilter;
import com.veldevel.ocp.server.common.config.security.accesskey.ContentCacheRequestFilter;
import com.veldevel.ocp.server.common.config.security.accesskey.ObKmsAccessKeyAuthenticationFilter;
import com.veldevel.ocp.server.common.config.security.manager.ClientLoginAttemptManager;
import com.veldevel.ocp.server.common.config.security.utils.CsrfRequestMatcher;
import com.veldevel.ocp.service.iam.user.UserService;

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
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.security.web.context.SecurityContextHolderFilter;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.stereotype.Component;

/** The parts of the security chain that every sign-in mode shares. */
@Slf4j
@Component
public class OcpSecurityConfiguratorHelper {

    private final CommonSecurityProperties commonSecurityProperties;

    /**
     * An ObjectProvider lets this bean be absent. Whether it is present is what turns CSRF
     * checking on or off.
     */
    private final ObjectProvider<CsrfRequestMatcher> csrfRequestMatcher;

    /**
     * The same qualified entry point is used by the HTTP Basic failure path and by the KMS
     * access-key filter.
     */
    private final AuthenticationEntryPoint authenticationEntryPoint;

    private final ClientLoginAttemptManager clientLoginAttemptManager;

    private final PropertyService propertyService;

    private final UserService userService;

    private final I18nService i18nService;

    public OcpSecurityConfiguratorHelper(CommonSecurityProperties commonSecurityProperties,
            ObjectProvider<CsrfRequestMatcher> csrfRequestMatcher,
            @Qualifier("authenticationEntryPoint") AuthenticationEntryPoint authenticationEntryPoint,
            ClientLoginAttemptManager clientLoginAttemptManager, PropertyService propertyService,
            UserService userService, I18nService i18nService) {
        this.commonSecurityProperties = commonSecurityProperties;
        this.csrfRequestMatcher = csrfRequestMatcher;
        this.authenticationEntryPoint = authenticationEntryPoint;
        this.clientLoginAttemptManager = clientLoginAttemptManager;
        this.propertyService = propertyService;
        this.userService = userService;
        this.i18nService = i18nService;
    }

    /** Opens the sign-in call, the error page, the pages shown before sign-in and the configured whitelist. */
    public void configureBuiltInMatchers(
            AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry authz) {
        // Matchers are tried in the order they are added, so every permitAll rule must come before
        // the catch-all at the end.
        PathPatternRequestMatcher.Builder paths = PathPatternRequestMatcher.withDefaults();
        // Only a POST to the sign-in path is open; a GET to the same path falls through to the
        // authenticated rule.
        authz.requestMatchers(paths.matcher(HttpMethod.POST, "/api/v2/iam/login"), paths.matcher("/error"))
                .permitAll();
        OcpConstant.INNER_URIS.forEach(uri -> authz.requestMatchers(paths.matcher(uri)).permitAll());
        // Whitelist patterns are opened for every HTTP method; an empty list adds nothing.
        commonSecurityProperties.getAuthWhitelist()
                .forEach(pattern -> authz.requestMatchers(paths.matcher(pattern)).permitAll());
        // Any request that none of the rules above matched requires an authenticated user.
        authz.anyRequest().authenticated();
    }

    public void configureSessionMgr(SessionManagementConfigurer<HttpSecurity> sessionMgr,
            SessionCreationPolicy sessionCreationPolicy) {
        sessionMgr.sessionCreationPolicy(sessionCreationPolicy);
    }

    /** CSRF is checked only when the CSRF matcher bean exists, with the token in the XSRF-TOKEN cookie. */
    public void configureBuiltInConfig(HttpSecurity http) throws Exception {
        // getIfAvailable returns null when no CsrfRequestMatcher bean is defined, and CSRF is then
        // disabled entirely.
        CsrfRequestMatcher matcher = csrfRequestMatcher.getIfAvailable();
        if (matcher == null) {
            http.csrf(csrf -> csrf.disable());
        } else {
            // The web app sends the token back unmasked and needs the cookie on every response.
            CsrfTokenRequestAttributeHandler tokenHandler = new CsrfTokenRequestAttributeHandler();
            // With a null attribute name, the token is loaded on every request instead of being
            // deferred until something reads it.
            tokenHandler.setCsrfRequestAttributeName(null);
            // withHttpOnlyFalse lets page scripts read the XSRF-TOKEN cookie and echo it back.
            // Only requests selected by the matcher are checked.
            http.csrf(csrf -> csrf.requireCsrfProtectionMatcher(matcher)
                    .csrfTokenRepository(CookieCsrfTokenRepository.withHttpOnlyFalse())
                    .csrfTokenRequestHandler(tokenHandler));
        }
        // Pages may be shown in a frame only by the same origin.
        http.headers(headers -> headers.frameOptions(HeadersConfigurer.FrameOptionsConfig::sameOrigin));
        if (commonSecurityProperties.isBasicAuthEnabled()) {
            // Each failed Basic attempt is counted against the client address before the shared
            // entry point writes the answer. This count is what PreAuthenticationFilter later
            // consults through tryAcquire.
            http.httpBasic(basic -> basic.authenticationEntryPoint((request, response, exception) -> {
                clientLoginAttemptManager.increaseClientAttempt(request);
                authenticationEntryPoint.commence(request, response, exception);
            }));
        }
        // The two access-key filters share the position just before BasicAuthenticationFilter. The
        // content-cache filter is placed right after SecurityContextHolderFilter.
        http.addFilterAfter(new ContentCacheRequestFilter(), SecurityContextHolderFilter.class)
                .addFilterBefore(new ObKmsAccessKeyAuthenticationFilter(authenticationEntryPoint, propertyService),
                        BasicAuthenticationFilter.class)
                .addFilterBefore(new AccessKeyAuthenticationFilter(userService, clientLoginAttemptManager, i18nService),
                        BasicAuthenticationFilter.class);
        // The logged CSRF state reflects whether the matcher bean exists, not the csrfEnabled
        // property.
        log.info("Security chain: whitelist {}, basicAuth {}, CSRF {}", commonSecurityProperties.getAuthWhitelist(),
                commonSecurityProperties.isBasicAuthEnabled(), matcher != null);
    }
}
