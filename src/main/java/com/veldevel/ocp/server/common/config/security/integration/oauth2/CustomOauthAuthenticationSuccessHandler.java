/*
 * After an identity-provider sign-in succeeds, sends the browser to the address saved earlier in
 * the callback cookie. The cookie is removed in the same step, and the user name is logged.
 */
package com.veldevel.ocp.server.common.config.security.integration.oauth2;

import com.veldevel.ocp.server.common.config.security.utils.SecurityCookieHelper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

@Slf4j
@RequiredArgsConstructor
public class CustomOauthAuthenticationSuccessHandler implements AuthenticationSuccessHandler {

    private final SecurityCookieHelper securityCookieHelper;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
            Authentication authentication) throws IOException {
        // Read before redirecting, because the cookie deletion has to go on this response before
        // sendRedirect commits it.
        String location = securityCookieHelper.getAndDeleteCallbackCookie(request, response);
        log.info("User {} signed in through an identity provider", authentication.getName());
        response.sendRedirect(location);
    }
}
