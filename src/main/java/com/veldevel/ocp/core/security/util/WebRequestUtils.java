package com.veldevel.ocp.core.security.util;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class WebRequestUtils {

    /**
     * Authorization header scheme, as "OCP-ACCESS-KEY <credentials>".
     */
    public static final String ACCESS_KEY_AUTH_SCHEME = "OCP-ACCESS-KEY";

    private static final String TEST_LOGIN_COOKIE = "testLoginId";

    private WebRequestUtils() {}

    /** Returns the peer's address; forwarded headers are not trusted, as they could escape the login limit. */
    public static String getClientAddress(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    public static boolean isBasicAuth(HttpServletRequest request) {
        // The scheme is matched case-insensitively with its trailing space; a missing header gives
        // false.
        return StringUtils.startsWithIgnoreCase(request.getHeader(HttpHeaders.AUTHORIZATION), "Basic ");
    }

    public static boolean isAccessKeyAuth(HttpServletRequest request) {
        return StringUtils.startsWithIgnoreCase(request.getHeader(HttpHeaders.AUTHORIZATION),
                ACCESS_KEY_AUTH_SCHEME + " ");
    }

    /** Tells whether the request carries a KMS signature key (ObSignatureKey or AccessKeyId). */
    public static boolean isKmsAccessKeyAuth(HttpServletRequest request) {
        // Blank parameters count as absent.
        return StringUtils.isNotBlank(request.getParameter("ObSignatureKey"))
                || StringUtils.isNotBlank(request.getParameter("AccessKeyId"));
    }

    public static boolean isMultipart(HttpServletRequest request) {
        // A missing content type gives false.
        return StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/");
    }

    /** Tells whether the request goes to the REST API (/api/... or the v2.2 /services/...) rather than to a page. */
    public static boolean matchesApi(HttpServletRequest request) {
        // The context path is cut off first: context "/ocp" and URI "/ocp/api/v1/x" give
        // "/api/v1/x".
        String path = request.getRequestURI().substring(request.getContextPath().length());
        return path.startsWith("/api/") || path.startsWith("/services/");
    }

    public static String getTestLoginIdFromCookie() {
        // Null outside a servlet request thread or when the request has no cookies.
        if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes)
                || attributes.getRequest().getCookies() == null) {
            return null;
        }
        // The first cookie with the name wins.
        return Arrays.stream(attributes.getRequest().getCookies())
                .filter(cookie -> TEST_LOGIN_COOKIE.equals(cookie.getName()))
                .map(Cookie::getValue).findFirst().orElse(null);
    }

    /** Tells the browser to drop the cookie (empty value, max-age 0, path /). */
    public static void deleteCookie(HttpServletResponse response, String name) {
        // The browser matches the cookie by name and path, so this removes only a cookie set with
        // path "/".
        response.addHeader(HttpHeaders.SET_COOKIE, ResponseCookie.from(name, "").maxAge(0).path("/").build()
                .toString());
    }
}
