/*
 * Authenticates requests that carry an access-key Authorization header, after checking the
 * client's attempt limit. parse rebuilds the signed content from the header, method, raw URI,
 * decoded query, content type and cached body. authenticate checks the Date header, the key, the
 * HMAC signature and the user; only then is a new security context set and the chain continued.
 * Any failure counts as an attempt from the client, writes an error response and ends the request
 * there, while other requests pass through untouched.
 */
package com.veldevel.ocp.server.common.config.security.accesskey;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.util.WebRequestUtils;
import com.veldevel.ocp.server.common.config.security.manager.ClientLoginAttemptManager;
import com.veldevel.ocp.server.common.config.security.utils.SecurityResponseWriter;
import com.veldevel.ocp.service.iam.user.UserService;
import com.veldevel.ocp.service.iam.user.model.UserAccessKey;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.WebUtils;

/** Signs in API calls signed with a user access key. */
@Slf4j
@RequiredArgsConstructor
public class AccessKeyAuthenticationFilter extends OncePerRequestFilter {

    /**
     * Names the HMAC algorithm; absent or blank means HMAC-SHA256.
     */
    public static final String SIGNATURE_METHOD_HEADER = "X-OCP-Signature-Method";

    /**
     * Allowed difference between the Date header and server time, in either direction.
     */
    private static final Duration MAX_CLOCK_SKEW = Duration.ofMinutes(15);

    private final UserService userService;

    private final ClientLoginAttemptManager clientLoginAttemptManager;

    private final I18nService i18nService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        if (!WebRequestUtils.isAccessKeyAuth(request)) {
            chain.doFilter(request, response);
            return;
        }
        // Checked here rather than in the pre-authentication filter, which the SSO modes' chains lack.
        if (!clientLoginAttemptManager.tryAcquire(request)) {
            ErrorCodes errorCode = ErrorCodes.IAM_LOGIN_CLIENT_LOCKED;
            // The remaining lock time fills the locked-client message.
            long minutes = clientLoginAttemptManager.getRemainingExpirationTime(request);
            SecurityResponseWriter.writeError(response, errorCode, i18nService.i18n(errorCode.getKey(), minutes));
            // Returning without calling the chain ends the request with the error already written.
            return;
        }
        AuthenticatedUser user;
        try {
            // parse can throw BadCredentialsException too, for a malformed header or an unknown
            // signature method, so those failures also count as attempts.
            user = authenticate(parse(request));
        } catch (BadCredentialsException e) {
            log.info("Access key authentication from {} failed: {}", WebRequestUtils.getClientAddress(request),
                    e.getMessage());
            clientLoginAttemptManager.increaseClientAttempt(request);
            ErrorCodes errorCode = ErrorCodes.IAM_ACCESS_KEY_AUTH_FAILED;
            SecurityResponseWriter.writeError(response, errorCode,
                    i18nService.i18n(errorCode.getKey(), e.getMessage()));
            return;
        }
        // Authenticated token with the user's authorities and no credentials kept.
        UsernamePasswordAuthenticationToken token =
                UsernamePasswordAuthenticationToken.authenticated(user, null, user.getAuthorities());
        token.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
        // A new context replaces the thread's current one instead of being changed in place, so
        // other holders of the old context are unaffected.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(token);
        SecurityContextHolder.setContext(context);
        chain.doFilter(request, response);
    }

    private AuthenticationParam parse(HttpServletRequest request) {
        // Strips the scheme name, leaving "<accessKeyId>:<signature>".
        String credentials = request.getHeader(HttpHeaders.AUTHORIZATION)
                .substring(WebRequestUtils.ACCESS_KEY_AUTH_SCHEME.length()).trim();
        int colon = credentials.indexOf(':');
        // Splits at the first colon: "abc" (no colon), ":sig" (colon at 0) and "abc:" (colon last)
        // are rejected, while "abc:x:y" gives id abc and signature x:y.
        if (colon <= 0 || colon == credentials.length() - 1) {
            throw new BadCredentialsException("expected OCP-ACCESS-KEY <accessKeyId>:<signature>");
        }
        // The body comes from a RequestWrapper found by unwrapping the request; if the request is
        // not wrapped in one, the signature is checked against an empty body.
        RequestWrapper cached = WebUtils.getNativeRequest(request, RequestWrapper.class);
        RequestMessage message = RequestMessage.builder()
                .method(request.getMethod())
                .uri(request.getRequestURI())
                .queryParams(parseQuery(request.getQueryString()))
                .contentType(request.getContentType())
                .body(cached == null ? new byte[0] : cached.getBody())
                .build();
        return AuthenticationParam.builder()
                .algorithm(parseAlgorithm(request.getHeader(SIGNATURE_METHOD_HEADER)))
                .accessKeyId(credentials.substring(0, colon))
                .signature(credentials.substring(colon + 1))
                .headerDate(request.getHeader(HttpHeaders.DATE))
                .requestMessage(message)
                .build();
    }

    /**
     * Names match case-insensitively, so "hmacsha1" selects HMAC_SHA1; anything other than the two
     * algorithms is refused.
     */
    private static String parseAlgorithm(String signatureMethod) {
        if (StringUtils.isBlank(signatureMethod) || StringUtils.equalsIgnoreCase(signatureMethod, "HMACSHA256")
                || StringUtils.equalsIgnoreCase(signatureMethod, DigestUtils.HMAC_SHA256)) {
            return DigestUtils.HMAC_SHA256;
        }
        if (StringUtils.equalsIgnoreCase(signatureMethod, "HMACSHA1")
                || StringUtils.equalsIgnoreCase(signatureMethod, DigestUtils.HMAC_SHA1)) {
            return DigestUtils.HMAC_SHA1;
        }
        throw new BadCredentialsException("unsupported signature method " + signatureMethod);
    }

    /** Splits the raw query into decoded names and values. */
    private static Map<String, List<String>> parseQuery(String query) {
        // A TreeMap orders the names, so the signed query does not depend on parameter order in
        // the URL, and repeated names keep their values in order: "b=2&a=1&a=3" gives {a=[1, 3],
        // b=[2]}.
        Map<String, List<String>> params = new TreeMap<>();
        if (StringUtils.isEmpty(query)) {
            return params;
        }
        for (String pair : query.split("&")) {
            // Skips the empty pieces of "a=1&&b=2" or a trailing "&".
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            // A name without "=" gets an empty value; URLDecoder also turns "+" into a space.
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private AuthenticatedUser authenticate(AuthenticationParam param) {
        // The date is checked before any lookup, so a request outside the window fails without
        // touching the user service.
        checkDate(param.getHeaderDate());
        UserAccessKey accessKey = userService.findAccessKeyByAccessKeyId(param.getAccessKeyId())
                .orElseThrow(() -> new BadCredentialsException("unknown access key " + param.getAccessKeyId()));
        if (!accessKey.isEnabled()) {
            throw new BadCredentialsException("access key " + param.getAccessKeyId() + " is disabled");
        }
        // Expected signature, computed from the key's stored secret and the parsed request.
        String expected = DigestUtils.generate(accessKey.getAccessKeySecret(), param);
        // MessageDigest.isEqual takes time independent of where the two signatures first differ.
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                param.getSignature().getBytes(StandardCharsets.UTF_8))) {
            throw new BadCredentialsException("signature does not match");
        }
        AuthenticatedUser user = userService.findAuthenticatedUser(accessKey.getUserId())
                .orElseThrow(() -> new BadCredentialsException("the user of the access key no longer exists"));
        // A valid signature is not enough: a disabled or locked owner is refused.
        if (!user.isEnabled() || !user.isAccountNonLocked()) {
            throw new BadCredentialsException("the user of the access key is disabled or locked");
        }
        return user;
    }

    private static void checkDate(String headerDate) {
        if (StringUtils.isBlank(headerDate)) {
            throw new BadCredentialsException("missing Date header");
        }
        OffsetDateTime date;
        try {
            date = ZonedDateTime.parse(headerDate, DateTimeFormatter.RFC_1123_DATE_TIME).toOffsetDateTime();
        } catch (DateTimeParseException e) {
            throw new BadCredentialsException("Date header is not an RFC 1123 date");
        }
        // The absolute gap is compared, so both old and future dates count; a gap of exactly 15
        // minutes passes and anything beyond fails.
        if (Duration.between(date, OffsetDateTime.now()).abs().compareTo(MAX_CLOCK_SKEW) > 0) {
            throw new BadCredentialsException("Date header is more than 15 minutes off the server time");
        }
    }
}
