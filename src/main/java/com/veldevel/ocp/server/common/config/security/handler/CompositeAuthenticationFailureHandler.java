/*
 * Handles authentication failures when the ocp.iam.auth property equals "composite", ignoring
 * case. Failures that belong to an SSO test login are answered here: a testLoginId cookie or an
 * OcpTestLoginTerminatedException anywhere in the exception's cause chain marks one. For these it
 * writes a JSON TestLoginOk or TestLoginFailed body, caches an SsoTestResult through
 * SsoIntegrationService and deletes the cookie. All other failures pass unchanged to the parent
 * CustomAuthenticationFailureHandler.
 */
package com.veldevel.ocp.server.common.config.security.handler;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.exception.OcpTestLoginTerminatedException;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.security.util.WebRequestUtils;
import com.veldevel.ocp.security.model.SsoTestResult;
import com.veldevel.ocp.security.service.SsoIntegrationService;
import com.veldevel.ocp.server.common.config.security.manager.ClientLoginAttemptManager;
import com.veldevel.ocp.server.common.config.security.manager.UserLoginAttemptManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnExpression("'${ocp.iam.auth}'.equalsIgnoreCase('composite')")
public class CompositeAuthenticationFailureHandler extends CustomAuthenticationFailureHandler {

    /**
     * Receives each test login outcome, stored under its test login id.
     */
    private final SsoIntegrationService ssoIntegrationService;

    public CompositeAuthenticationFailureHandler(I18nService i18nService,
        UserLoginAttemptManager userLoginAttemptManager,
        ClientLoginAttemptManager clientLoginAttemptManager,
        LocalServer localServer,
        SsoIntegrationService ssoIntegrationService) {
        super(i18nService, userLoginAttemptManager, clientLoginAttemptManager, localServer);
        this.ssoIntegrationService = ssoIntegrationService;
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
        AuthenticationException exception) throws IOException {
        // A test login response is fully written by the helper, so returning here keeps the parent
        // handler from also acting on the same response.
        if (genResponseIfTestLogin(request, response, exception)) {
            return;
        }
        super.onAuthenticationFailure(request, response, exception);
    }

    @SneakyThrows
    private boolean genResponseIfTestLogin(HttpServletRequest request, HttpServletResponse response,
        AuthenticationException exception) {

        String testLoginIdFromCookie = WebRequestUtils.getTestLoginIdFromCookie();

        OcpTestLoginTerminatedException terminatedException = extractTestLoginTerminatedException(exception);

        // With no cookie and no termination exception in the chain, this is not a test login and
        // the parent handler decides the response.
        if (StringUtils.isEmpty(testLoginIdFromCookie) && (terminatedException == null)) {
            return false;
        }

        try {
            // A termination exception takes precedence over the cookie, and its own test login id
            // is used as the cache key instead of the cookie value.
            if (terminatedException != null) {
                String testLoginId = terminatedException.getTestLoginId();

                log.info("Test login terminated, " + "uri={}, testLoginId={} ", request.getRequestURI(),
                    testLoginId, terminatedException);

                // A termination with no wrapped auth exception is treated as a successful test:
                // status 200, and the login response is cached as the successful result.
                if (terminatedException.getAuthException() == null) {
                    response.setStatus(HttpStatus.OK.value());
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("application/json");
                    response.getWriter().write(JsonUtils.toJsonString(ResponseBuilder.single("TestLoginOk")));
                    saveTestSsoResult(testLoginId, true, terminatedException.getLoginResponse());
                } else {
                    // A wrapped auth exception makes the test a failure: status 401, with that
                    // exception's message cached as the result.
                    Throwable authException = terminatedException.getAuthException();
                    response.setStatus(HttpStatus.UNAUTHORIZED.value());
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("application/json");
                    response.getWriter().write(JsonUtils.toJsonString(ResponseBuilder.single("TestLoginFailed")));
                    saveTestSsoResult(testLoginId, false, authException.getMessage());
                }
            } else {
                // The cookie is set but nothing in the chain is a termination exception, so the
                // cookie value is the key and the failure's own message is the result.
                log.warn("Test login failed with Spring internal exception, " + "uri={}, testLoginId={} ",
                    request.getRequestURI(), testLoginIdFromCookie, exception);

                response.setStatus(HttpStatus.UNAUTHORIZED.value());
                response.setCharacterEncoding("UTF-8");
                response.setContentType("application/json");
                response.getWriter().write(JsonUtils.toJsonString(ResponseBuilder.single("TestLoginFailed")));
                saveTestSsoResult(testLoginIdFromCookie, false, exception.getMessage());
            }

        } finally {
            // Runs even when writing or caching throws, so the testLoginId cookie is always
            // removed once this path is taken.
            WebRequestUtils.deleteCookie(response, "testLoginId");
        }
        return true;
    }

    // Searches the exception itself and its cause chain for a test login termination.
    private OcpTestLoginTerminatedException extractTestLoginTerminatedException(AuthenticationException exception) {

        if (exception instanceof OcpTestLoginTerminatedException) {
            return (OcpTestLoginTerminatedException) exception;
        }

        Throwable throwable = exception.getCause();

        // Walks outward from the direct cause and returns the first match, so for A caused by T1
        // caused by T2 (both terminations), T1 is returned.
        while (throwable != null) {
            if (throwable instanceof OcpTestLoginTerminatedException) {
                return (OcpTestLoginTerminatedException) throwable;
            }
            throwable = throwable.getCause();
        }

        return null;
    }

    /**
     * The result is the login response on success and the exception message on failure; both are
     * stored under the given test login id.
     */
    private void saveTestSsoResult(String testLoginId, boolean success, String result) {
        SsoTestResult ssoTestResult = SsoTestResult.builder()
            .success(success)
            .result(result)
            .build();
        ssoIntegrationService.cacheTestSsoInfo(testLoginId, ssoTestResult);
    }
}
