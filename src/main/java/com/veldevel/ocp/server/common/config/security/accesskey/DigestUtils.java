/*
 * Signs a request with an access key secret. It first builds a string to sign by joining, one per
 * line, the method, a digest of the body, the content type, the header date, and the URI followed
 * by a sorted query string. It then computes an HMAC of that string with the secret and returns
 * the result in Base64. A client and the server must build the string by the same rules, or their
 * signatures will not match.
 */
package com.veldevel.ocp.server.common.config.security.accesskey;

import com.veldevel.ocp.common.util.HashUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/** Signs a request with a user access key. */
public final class DigestUtils {

    public static final String HMAC_SHA1 = "HMAC-SHA1";

    public static final String HMAC_SHA256 = "HMAC-SHA256";

    private DigestUtils() {}

    public static String generate(String accessKeySecret, AuthenticationParam param) {
        byte[] stringToSign = buildStringToSign(param).getBytes(StandardCharsets.UTF_8);
        // Only the exact value "HMAC-SHA256" selects the SHA-256 variant. Any other algorithm
        // value, including null, falls back to HMAC-SHA1.
        byte[] signature = HMAC_SHA256.equals(param.getAlgorithm())
                ? HashUtils.hmacSha256(accessKeySecret, stringToSign)
                : HashUtils.hmacSha1(accessKeySecret, stringToSign);
        return Base64.getEncoder().encodeToString(signature);
    }

    public static String buildStringToSign(AuthenticationParam param) {
        RequestMessage message = param.getRequestMessage();
        // The fields always appear in this order, and an absent field stays as an empty line. For
        // example, a GET with no body and no content type yields "GET\n\n\n<date>\n/api/x".
        // Locale.ROOT keeps the upper-casing of the method independent of the server locale.
        return String.join("\n", message.getMethod().toUpperCase(Locale.ROOT), contentMd5(message.getBody()),
                message.getContentType() == null ? "" : message.getContentType(), param.getHeaderDate(),
                message.getUri() + canonicalQuery(message.getQueryParams()));
    }

    private static String contentMd5(byte[] body) {
        // A null body and an empty body both give an empty field, so they sign the same.
        if (body == null || body.length == 0) {
            return "";
        }
        return Base64.getEncoder().encodeToString(HashUtils.md5(body));
    }

    private static String canonicalQuery(Map<String, List<String>> queryParams) {
        if (queryParams == null || queryParams.isEmpty()) {
            return "";
        }
        // Keys are sorted, and so are the values under each key, so the result does not depend on
        // the map's iteration order. For example, b=[2,1] and a=[x] give "?a=x&b=1&b=2", with each
        // part passed through KmsDigestUtils.encoder.
        return queryParams.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .flatMap(entry -> entry.getValue().stream().sorted()
                        .map(value -> KmsDigestUtils.encoder(entry.getKey()) + "=" + KmsDigestUtils.encoder(value)))
                .collect(Collectors.joining("&", "?", ""));
    }
}
