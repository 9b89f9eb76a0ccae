/*
 * Answers an unauthenticated request in one of two ways. An API request, as WebRequestUtils tells
 * it apart, gets a JSON error with the unauthorized code's status and a localized message. Any
 * other request has its address kept in the callback cookie and is redirected to the login page
 * under the context path.
 */
package com.veldevel.ocp.server.common.config.security.handler;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.security.util.WebRequestUtils;
import com.veldevel.ocp.server.common.config.security.utils.SecurityCookieHelper;
import com.veldevel.ocp.server.common.config.security.utils.SecurityResponseWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/** Meets a request that needs a signed-in user but has none. */
@Component("authenticationEntryPoint")
@RequiredArgsConstructor
public class OcpAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private final I18nService i18nService;

    private final SecurityCookieHelper securityCookieHelper;

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException authException) throws IOException {
        if (WebRequestUtils.matchesApi(request)) {
            ErrorCodes errorCode = ErrorCodes.COMMON_UNAUTHORIZED;
            // Returns at once, so a request that already has its error body never reaches the
            // redirect below.
            SecurityResponseWriter.writeError(response, errorCode, i18nService.i18n(errorCode.getKey()));
            return;
        }
        securityCookieHelper.setCallbackCookie(request, response);
        // With a context path of /ocp, this goes to /ocp/login.
        response.sendRedirect(request.getContextPath() + "/login");
    }
}
