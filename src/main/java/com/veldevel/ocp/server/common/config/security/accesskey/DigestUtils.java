package com.veldevel.ocp.server.common.config.security.accesskey;

import com.veldevel.ocp.common.util.HashUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Signs a request with a user access key. The string to sign is five lines joined with '\n':
 * <pre>
 * METHOD
 * Base64(MD5(body)), or "" when the body is empty
 * Content-Type header, or ""
 * Date header
 * path[?query], the query sorted by name then value, each name and value RFC 3986 encoded
 * </pre>
 * and the signature is Base64(HMAC(secret, stringToSign)) with HMAC-SHA256 or HMAC-SHA1.
 * For example GET /api/v2/tags?b=2&amp;a=1 with no body signs
 * "GET\n\n\nTue, 01 Dec 2026 10:00:00 GMT\n/api/v2/tags?a=1&amp;b=2".
 */
public final class DigestUtils {

    public static final String HMAC_SHA1 = "HMAC-SHA1";

    public static final String HMAC_SHA256 = "HMAC-SHA256";

    private DigestUtils() {}

    /**
     * Computes the signature with the param's algorithm: HMAC-SHA256, anything else HMAC-SHA1.
     */
    public static String generate(String accessKeySecret, AuthenticationParam param) {
        byte[] stringToSign = buildStringToSign(param).getBytes(StandardCharsets.UTF_8);
        byte[] signature = HMAC_SHA256.equals(param.getAlgorithm())
                ? HashUtils.hmacSha256(accessKeySecret, stringToSign)
                : HashUtils.hmacSha1(accessKeySecret, stringToSign);
        return Base64.getEncoder().encodeToString(signature);
    }

    public static String buildStringToSign(AuthenticationParam param) {
        RequestMessage message = param.getRequestMessage();
        return String.join("\n", message.getMethod().toUpperCase(Locale.ROOT), contentMd5(message.getBody()),
                message.getContentType() == null ? "" : message.getContentType(), param.getHeaderDate(),
                message.getUri() + canonicalQuery(message.getQueryParams()));
    }

    private static String contentMd5(byte[] body) {
        if (body == null || body.length == 0) {
            return "";
        }
        return Base64.getEncoder().encodeToString(HashUtils.md5(body));
    }

    private static String canonicalQuery(Map<String, List<String>> queryParams) {
        if (queryParams == null || queryParams.isEmpty()) {
            return "";
        }
        return queryParams.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .flatMap(entry -> entry.getValue().stream().sorted()
                        .map(value -> KmsDigestUtils.encoder(entry.getKey()) + "=" + KmsDigestUtils.encoder(value)))
                .collect(Collectors.joining("&", "?", ""));
    }
}
