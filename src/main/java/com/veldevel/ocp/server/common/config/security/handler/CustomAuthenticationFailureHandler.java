/*
 * Logs each failed form sign-in and counts it against the client address. It then picks the error
 * code from the exception type and writes that code with its localized message. Locked accounts
 * get IAM_USER_LOCKED and disabled accounts get IAM_USER_DISABLED. Every other failure keeps
 * IAM_LOGIN_FAILED.
 */
package com.veldevel.ocp.server.common.config.security.handler;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.security.util.WebRequestUtils;
import com.veldevel.ocp.server.common.config.security.manager.ClientLoginAttemptManager;
import com.veldevel.ocp.server.common.config.security.manager.UserLoginAttemptManager;
import com.veldevel.ocp.server.common.config.security.utils.SecurityResponseWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.stereotype.Component;

/**
 * Answers a failed password sign-in with 401 and the reason, and counts the failure against the client address and, for
 * a wrong password, against the user, so that repeated guessing locks them out.
 */
@Slf4j
@Component("customAuthenticationFailureHandler")
@RequiredArgsConstructor
public class CustomAuthenticationFailureHandler implements AuthenticationFailureHandler {

    private final I18nService i18nService;

    private final UserLoginAttemptManager userLoginAttemptManager;

    private final ClientLoginAttemptManager clientLoginAttemptManager;

    private final LocalServer localServer;

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException exception) throws IOException {
        // Taken from the "username" request parameter. It is null when the form sent none, and is
        // passed on unchanged.
        String username = request.getParameter("username");
        log.info("Sign-in of {} from {} failed on server {}: {}", username,
                WebRequestUtils.getClientAddress(request), localServer.getId(), exception.getMessage());
        // Counted for every failure type, locked and disabled accounts included.
        clientLoginAttemptManager.increaseClientAttempt(request);
        ErrorCodes errorCode = ErrorCodes.IAM_LOGIN_FAILED;
        // Locked and disabled failures leave the per-user count unchanged. Other exception types
        // that are not BadCredentialsException also skip it and answer IAM_LOGIN_FAILED.
        if (exception instanceof LockedException) {
            errorCode = ErrorCodes.IAM_USER_LOCKED;
        } else if (exception instanceof DisabledException) {
            errorCode = ErrorCodes.IAM_USER_DISABLED;
        } else if (exception instanceof BadCredentialsException) {
            userLoginAttemptManager.handleLoginFailure(username);
        }
        // The message is looked up from the chosen code's key, with no arguments.
        SecurityResponseWriter.writeError(response, errorCode, i18nService.i18n(errorCode.getKey()));
    }
}
