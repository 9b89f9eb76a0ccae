/*
 * Ends a sign-out by logging who left on which server and writing a 200 JSON success body. That
 * body's data is a map with one key, location, set to the configured URL, so the client does its
 * own navigation instead of following a redirect.
 */
package com.veldevel.ocp.server.common.config.security.handler;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.server.common.config.security.utils.SecurityResponseWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

/** Answers a sign-out with JSON holding the page to go to next. */
@Slf4j
@RequiredArgsConstructor
public class CustomLogoutSuccessHandler implements LogoutSuccessHandler {

    private final String logoutSuccessUrl;

    private final LocalServer localServer;

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws IOException {
        // Authentication is null when no one was signed in, so the name is guarded before logging.
        log.info("User {} signed out on server {}", authentication == null ? null : authentication.getName(),
                localServer.getId());
        SecurityResponseWriter.writeSuccess(response, Map.of("location", logoutSuccessUrl));
    }
}
