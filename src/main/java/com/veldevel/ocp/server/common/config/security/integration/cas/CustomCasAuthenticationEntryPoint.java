package com.veldevel.ocp.server.common.config.security.integration.cas;

import com.veldevel.ocp.server.common.config.security.utils.SecurityCookieHelper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;

import lombok.RequiredArgsConstructor;

import org.springframework.security.cas.web.CasAuthenticationEntryPoint;

/**
 * Sends a signed-out browser to the CAS login page, first keeping the page it asked for in the callback cookie so that
 * it gets back there after the ticket is checked.
 */
@RequiredArgsConstructor
public class CustomCasAuthenticationEntryPoint extends CasAuthenticationEntryPoint {

    private final SecurityCookieHelper securityCookieHelper;

    /** Runs before the redirect; commence itself is final. */
    @Override
    protected void preCommence(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The callback cookie is set before the redirect to CAS, since the original page is
            // not passed along otherwise.
            securityCookieHelper.setCallbackCookie(request, response);
        } catch (UnsupportedEncodingException e) {
            // preCommence declares no checked exception, so the encoding failure is rethrown
            // unchecked.
            throw new IllegalStateException("UTF-8 is not supported", e);
        }
    }
}
