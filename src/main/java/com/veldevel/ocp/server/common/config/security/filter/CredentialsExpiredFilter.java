/*
 * For API requests by a signed-in user, checks whether that user's password is older than the
 * configured number of days. If it is, the filter answers with IAM_PASSWORD_EXPIRED instead of
 * passing the request on. The profile, password-change and logout paths always pass, so the user
 * can still set a new password or leave. A day count of zero or less turns the check off.
 */
package com.veldevel.ocp.server.common.config.security.filter;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.core.security.util.WebRequestUtils;
import com.veldevel.ocp.server.common.config.security.utils.SecurityResponseWriter;
import com.veldevel.ocp.service.iam.user.UserService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/** Holds back a signed-in local user whose password is older than the configured number of days. */
@RequiredArgsConstructor
public class CredentialsExpiredFilter extends OncePerRequestFilter {

    /**
     * These are compared exactly, after the context path is removed, with no pattern or
     * trailing-slash matching.
     */
    private static final Set<String> ALLOWED_URIS = Set.of("/api/v2/profiles/me",
            "/api/v2/profiles/me/changePassword", "/api/v2/iam/logout");

    private final PropertyManager propertyManager;

    private final UserService userService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        int expireDays = propertyManager.getPasswordExpireDays();
        // For example, "/ocp/api/v2/iam/logout" under the context "/ocp" becomes
        // "/api/v2/iam/logout".
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (expireDays > 0 && WebRequestUtils.matchesApi(request) && !ALLOWED_URIS.contains(path)) {
            Optional<Long> userId = SecurityUtils.getCurrentUserId();
            // A request with no current user id passes through, so anonymous requests are never
            // held back here.
            if (userId.isPresent() && userService.isPasswordExpired(userId.get(), expireDays)) {
                ErrorCodes errorCode = ErrorCodes.IAM_PASSWORD_EXPIRED;
                SecurityResponseWriter.writeError(response, errorCode, getMessage(request, errorCode));
                // Returning here ends the chain, so the controller is never reached.
                return;
            }
        }
        chain.doFilter(request, response);
    }

    /** Looks the message up through the web context. */
    private String getMessage(HttpServletRequest request, ErrorCodes errorCode) {
        // The I18nService is looked up from the servlet context on each error, because this filter
        // is built with only the property manager and the user service.
        return WebApplicationContextUtils.getRequiredWebApplicationContext(request.getServletContext())
                .getBean(I18nService.class).i18n(errorCode.getKey());
    }
}
