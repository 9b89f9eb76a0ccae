/*
 * Before any credentials are checked, asks the client attempt manager whether this sign-in may go
 * ahead. When it refuses, the filter logs the refusal and answers IAM_LOGIN_CLIENT_LOCKED with the
 * remaining minutes. Only the form sign-in POST and requests carrying HTTP Basic credentials are
 * checked; all others pass untouched. Failures are counted by the failure handler and the Basic
 * entry point, through the same manager.
 */
package com.veldevel.ocp.server.common.config.security.filter;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.util.WebRequestUtils;
import com.veldevel.ocp.server.common.config.security.manager.ClientLoginAttemptManager;
import com.veldevel.ocp.server.common.config.security.utils.SecurityResponseWriter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.filter.OncePerRequestFilter;

/** Refuses sign-in attempts from a client address that has failed too often, before any credential is checked. */
@Slf4j
public class PreAuthenticationFilter extends OncePerRequestFilter {

    private static final String LOGIN_URI = "/api/v2/iam/login";

    private final ClientLoginAttemptManager clientLoginAttemptManager;

    private final I18nService i18nService;

    private final LocalServer localServer;

    /** The address whitelist is applied by the attempt manager, not read here. */
    public PreAuthenticationFilter(ClientLoginAttemptManager clientLoginAttemptManager, I18nService i18nService,
            PropertyManager propertyManager, LocalServer localServer) {
        this.clientLoginAttemptManager = clientLoginAttemptManager;
        this.i18nService = i18nService;
        this.localServer = localServer;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // The && short-circuits, so tryAcquire is called only for sign-in attempts.
        if (isSignInAttempt(request) && !clientLoginAttemptManager.tryAcquire(request)) {
            // The remaining lock time, in minutes, is both logged and passed as the message
            // argument.
            long minutes = clientLoginAttemptManager.getRemainingExpirationTime(request);
            log.warn("Refused sign-in from {} on server {}, locked out for {} more minute(s)",
                    WebRequestUtils.getClientAddress(request), localServer.getId(), minutes);
            ErrorCodes errorCode = ErrorCodes.IAM_LOGIN_CLIENT_LOCKED;
            SecurityResponseWriter.writeError(response, errorCode, i18nService.i18n(errorCode.getKey(), minutes));
            // Returning without calling the chain means the credentials are never checked.
            return;
        }
        chain.doFilter(request, response);
    }

    private boolean isSignInAttempt(HttpServletRequest request) {
        // Removes the context path, so LOGIN_URI matches under any context.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        // Basic credentials count as a sign-in attempt on any path and with any method.
        return ("POST".equals(request.getMethod()) && LOGIN_URI.equals(path)) || WebRequestUtils.isBasicAuth(request);
    }
}
