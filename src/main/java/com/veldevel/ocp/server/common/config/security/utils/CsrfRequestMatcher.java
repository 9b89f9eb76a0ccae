/*
 * Marks which requests need a CSRF token: any method outside the four safe ones, unless the
 * request carries Basic or access-key credentials.
 */
package com.veldevel.ocp.server.common.config.security.utils;

import com.veldevel.ocp.core.security.util.WebRequestUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Set;

import org.springframework.security.web.util.matcher.RequestMatcher;

public class CsrfRequestMatcher implements RequestMatcher {

    private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "OPTIONS", "TRACE");

    @Override
    public boolean matches(HttpServletRequest request) {
        // The method check is case-sensitive, so a lowercase get would still require a token.
        return !SAFE_METHODS.contains(request.getMethod()) && !WebRequestUtils.isBasicAuth(request)
                && !WebRequestUtils.isAccessKeyAuth(request);
    }
}
