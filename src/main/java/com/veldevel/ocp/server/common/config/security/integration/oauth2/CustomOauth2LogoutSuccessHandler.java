package com.veldevel.ocp.server.common.config.security.integration.oauth2;

import com.veldevel.ocp.core.distributed.server.LocalServer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

/**
 * After the local sign-out, sends the browser to the identity provider's logout URI, so the user is signed out there
 * too and the next sign-in asks again.
 */
@Slf4j
@RequiredArgsConstructor
public class CustomOauth2LogoutSuccessHandler implements LogoutSuccessHandler {

    private final String logoutUri;

    private final LocalServer localServer;

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws IOException {
        // Authentication can be null when nobody was signed in; the server id tells which node ran
        // the sign-out.
        log.info("User {} signed out on server {}, going to {}",
                authentication == null ? null : authentication.getName(), localServer.getId(), logoutUri);
        // Sent whatever the request asked for, so the identity provider's logout always follows
        // the local one.
        response.sendRedirect(logoutUri);
    }
}
