/*
 * Remembers the page a browser asked for by storing its path and query, Base64-encoded, in a
 * cookie named "callback", and later reads that value back while expiring the cookie.
 * setCallbackCookie writes the cookie and getAndDeleteCallbackCookie consumes it, falling back to
 * "/" when it is absent. Both build the cookie with the same HttpOnly flag, path "/" and, when the
 * secure property is on, Secure and SameSite attributes, so the expiring header replaces the
 * cookie that was set.
 */
package com.veldevel.ocp.server.common.config.security.utils;

import com.veldevel.ocp.core.security.util.WebRequestUtils;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;
import org.springframework.stereotype.Component;

@Component
public class SecurityCookieHelper {

    private static final String ERROR_PAGE = "/error";

    private static final String CALLBACK_COOKIE_NAME = "callback";

    private static final String DEFAULT_CALLBACK = "/";

    /**
     * Secure and SameSite are applied only together, when this is true; otherwise SameSite is left
     * unset whatever its property holds.
     */
    @Value("${server.servlet.session.cookie.secure:false}")
    private boolean cookieSecureEnabled;

    // the possible values are [Lax, Strict, None]
    @Value("${server.servlet.session.cookie.same-site:}")
    private String cookieSameSite;

    /**
     * Error, loading-page and API requests return early so they never overwrite a stored callback.
     */
    public void setCallbackCookie(HttpServletRequest request, HttpServletResponse response)
            throws UnsupportedEncodingException {
        // ignore request error page.
        if (ERROR_PAGE.equals(request.getRequestURI()) || "/pre_login_loading".equals(request.getRequestURI())
                || WebRequestUtils.matchesApi(request)) {
            return;
        }
        // Example: "/a" with x=[1,2] and y=[b c] becomes "/a?x=1%2C2&y=b+c"; keys are appended
        // unencoded, and their order follows the map's iteration.
        StringBuilder callbackBuilder = new StringBuilder(request.getRequestURI());
        Map<String, String[]> parameterMap = request.getParameterMap();
        if (parameterMap != null && !parameterMap.isEmpty()) {
            // need join params
            callbackBuilder.append("?");
            for (String key : parameterMap.keySet()) {
                // Several values for one key are joined with commas into a single parameter before
                // encoding.
                String encodeValue = URLEncoder.encode(String.join(",", parameterMap.get(key)),
                        StandardCharsets.UTF_8.name());
                callbackBuilder.append(key).append("=").append(encodeValue).append("&");
            }
            // Drops the trailing '&' left by the last parameter.
            callbackBuilder.deleteCharAt(callbackBuilder.length() - 1);
        }
        // Base64 keeps the query's spaces, ';' and other separators out of the raw cookie header.
        String base64EncodeCallback = Base64.getEncoder().encodeToString(
                callbackBuilder.toString().getBytes(StandardCharsets.UTF_8));
        // No max age is set, so the browser keeps this cookie only for the current browser
        // session.
        ResponseCookie.ResponseCookieBuilder responseCookie =
                ResponseCookie.from(CALLBACK_COOKIE_NAME, base64EncodeCallback)
                        .httpOnly(true)
                        .path("/");
        if (cookieSecureEnabled) {
            responseCookie.secure(true).sameSite(cookieSameSite);
        }
        // addHeader keeps the Set-Cookie headers already on the response (e.g. a new session id).
        response.addHeader(HttpHeaders.SET_COOKIE, responseCookie.build().toString());
    }

    /**
     * Returns "/" when the request has no cookies or no callback cookie; only the first cookie
     * with that name is read, and a value that is not valid Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    public String getAndDeleteCallbackCookie(HttpServletRequest request, HttpServletResponse response) {
        String callback = DEFAULT_CALLBACK;
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return callback;
        }
        for (Cookie cookie : cookies) {
            if (CALLBACK_COOKIE_NAME.equals(cookie.getName())) {
                byte[] decode = Base64.getDecoder().decode(cookie.getValue().getBytes(StandardCharsets.UTF_8));
                callback = new String(decode, StandardCharsets.UTF_8);
                // An empty value with max age 0 tells the browser to drop the cookie, and the path
                // must match the one used in setCallbackCookie.
                ResponseCookie.ResponseCookieBuilder responseCookie =
                        ResponseCookie.from(CALLBACK_COOKIE_NAME, "")
                                .httpOnly(true)
                                .maxAge(0)
                                .path("/");
                if (cookieSecureEnabled) {
                    responseCookie.secure(true).sameSite(cookieSameSite);
                }
                response.addHeader(HttpHeaders.SET_COOKIE, responseCookie.build().toString());
                break;
            }
        }
        return callback;
    }
}
