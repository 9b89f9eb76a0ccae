/*
 * When a request arrives that the inherited matcher would treat as a sign-in, and a testLoginId
 * cookie is present, it records that test login as failed and deletes the cookie. The request then
 * always continues down the chain. Because doFilter is overridden, the parent's own authentication
 * never runs in this filter; only its request matcher and its username lookup are reused.
 */
package com.veldevel.ocp.server.common.config.security.filter;

import com.veldevel.ocp.core.security.util.WebRequestUtils;
import com.veldevel.ocp.security.model.SsoTestResult;
import com.veldevel.ocp.security.service.SsoIntegrationService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Runs just before the form login's own filter on a password sign-in of the composite mode and hands the request on to
 * it.
 */
@Slf4j
@RequiredArgsConstructor
public class PreUsernamePasswordAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

    private static final String TEST_LOGIN_COOKIE = "testLoginId";

    private final SsoIntegrationService ssoIntegrationService;

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String testLoginId = WebRequestUtils.getTestLoginIdFromCookie();
        // Both conditions must hold: a non-matching request, or a missing or empty cookie, leaves
        // the test login untouched.
        if (requiresAuthentication(request, response) && StringUtils.isNotEmpty(testLoginId)) {
            log.info("Password sign-in of {} ends the unfinished test login {}", obtainUsername(request),
                    testLoginId);
            // Stores a failed result under the test login id, which closes that test login.
            ssoIntegrationService.cacheTestSsoInfo(testLoginId, SsoTestResult.builder().success(false)
                    .result("Not finished: a password sign-in came first").build());
            // Deleting the cookie stops a later sign-in from ending the same test login a second
            // time.
            WebRequestUtils.deleteCookie(response, TEST_LOGIN_COOKIE);
        }
        chain.doFilter(request, response);
    }
}
