/*
 * On identity-provider callbacks under /login/oauth2/code/, looks up the SSO integration named by
 * the rest of the path. It then rewrites the request's cookies so that testLoginId is present
 * exactly when that integration is a test one. The rewritten request travels down the chain and is
 * also bound to the thread through RequestContextHolder. The earlier binding is restored
 * afterwards, even if the chain throws. All other paths pass through unchanged.
 */
package com.veldevel.ocp.server.common.config.security.filter;

import com.veldevel.ocp.security.model.SsoIntegrationConfig;
import com.veldevel.ocp.security.model.TestSsoIntegrationConfig;
import com.veldevel.ocp.security.service.SsoIntegrationService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/** Marks the identity provider's callback as a test login exactly when its SSO integration is a test one. */
@Slf4j
public class TestLoginAuthenticationFilter extends OncePerRequestFilter {

    private static final String CALLBACK_PREFIX = "/login/oauth2/code/";

    private static final String TEST_LOGIN_COOKIE = "testLoginId";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (!path.startsWith(CALLBACK_PREFIX)) {
            chain.doFilter(request, response);
            return;
        }
        SsoIntegrationConfig integration =
                getSsoIntegrationService(request).findByName(path.substring(CALLBACK_PREFIX.length()));
        // A null lookup or a non-test integration yields null. That removes any testLoginId cookie
        // the browser sent, so a leftover cookie cannot mark a normal sign-in as a test.
        String testLoginId = integration instanceof TestSsoIntegrationConfig testConfig
                ? testConfig.getTestLoginId() : null;
        HttpServletRequest marked = new TestLoginRequest(request, testLoginId);
        if (testLoginId != null) {
            // integration is non-null here, because testLoginId could only come from it.
            log.info("Callback of test login {} through {}", testLoginId, integration.getName());
        }
        // The failure handler reads the cookie from the request bound to the thread.
        RequestAttributes previous = RequestContextHolder.getRequestAttributes();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(marked, response));
        try {
            chain.doFilter(marked, response);
        } finally {
            // Restoring the earlier attributes keeps the wrapped request from staying bound to the
            // thread after this filter returns.
            RequestContextHolder.setRequestAttributes(previous);
        }
    }

    /** Looks the service up through the web context. */
    private SsoIntegrationService getSsoIntegrationService(HttpServletRequest request) {
        // The service is looked up from the servlet context on each callback, because this filter
        // is created without any dependencies.
        return WebApplicationContextUtils.getRequiredWebApplicationContext(request.getServletContext())
                .getBean(SsoIntegrationService.class);
    }

    /** The request with its testLoginId cookie replaced by the given one. */
    private static final class TestLoginRequest extends HttpServletRequestWrapper {

        /**
         * Computed once, in the constructor, so every call to getCookies returns the same array.
         */
        private final Cookie[] cookies;

        TestLoginRequest(HttpServletRequest request, String testLoginId) {
            super(request);
            List<Cookie> kept = new ArrayList<>();
            if (request.getCookies() != null) {
                // Drops every incoming cookie named testLoginId, including duplicates.
                Arrays.stream(request.getCookies()).filter(cookie -> !TEST_LOGIN_COOKIE.equals(cookie.getName()))
                        .forEach(kept::add);
            }
            if (testLoginId != null) {
                // The added cookie carries only a name and a value; it exists only on this request
                // and is not sent to the browser.
                kept.add(new Cookie(TEST_LOGIN_COOKIE, testLoginId));
            }
            // Null stands for no cookies, following the servlet contract for getCookies, so
            // callers' null checks still work.
            this.cookies = kept.isEmpty() ? null : kept.toArray(new Cookie[0]);
        }

        @Override
        public Cookie[] getCookies() {
            return cookies;
        }
    }
}
