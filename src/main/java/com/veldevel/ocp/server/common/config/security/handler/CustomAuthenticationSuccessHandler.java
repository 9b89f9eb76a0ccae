/*
 * After a successful form sign-in, reads the page to go to from the callback cookie, which the
 * cookie helper also deletes. It then logs the user and the server and writes a JSON success body
 * holding that location. The class is not annotated as a bean, so the code that builds the chain
 * must construct it with a LocalServer and a SecurityCookieHelper.
 */
package com.veldevel.ocp.server.common.config.security.handler;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.server.common.config.security.utils.SecurityCookieHelper;
import com.veldevel.ocp.server.common.config.security.utils.SecurityResponseWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/** Answers a successful password sign-in with JSON holding the page to go to. */
@Slf4j
@RequiredArgsConstructor
public class CustomAuthenticationSuccessHandler implements AuthenticationSuccessHandler {

    private final LocalServer localServer;

    private final SecurityCookieHelper securityCookieHelper;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws IOException {
        // Reading the cookie also deletes it, so a later sign-in cannot reuse an old target.
        String location = securityCookieHelper.getAndDeleteCallbackCookie(request, response);
        log.info("User {} signed in on server {}", authentication.getName(), localServer.getId());
        // Map.of rejects null values, so this line needs a non-null location.
        SecurityResponseWriter.writeSuccess(response, Map.of("location", location));
    }
}
