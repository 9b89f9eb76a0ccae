/*
 * Computes a Base64 HMAC over a canonical string built from a KMS request. The string is the
 * upper-cased method, the encoded path "/", and the sorted query string encoded a second time as a
 * whole, each separated by "&". Both encoding levels use the same percent-encoding.
 */
package com.veldevel.ocp.server.common.config.security.accesskey;

import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.common.util.StringUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KmsDigestUtils {

    /**
     * Uses HMAC-SHA1 when no algorithm is given.
     */
    public static String generate(String accessKeySecret, KmsRequestMessage param) {
        return generate(accessKeySecret, param, "HMAC-SHA1");
    }

    public static String generate(String accessKeySecret, KmsRequestMessage param, String algorithm) {
        StringBuilder stringToSign = new StringBuilder();
        stringToSign.append(param.getMethod().toUpperCase());
        stringToSign.append("&");
        // Always "%2F"; for method "get" and params {b=2, a=1} the string becomes
        // GET&%2F&a%3D1%26b%3D2.
        stringToSign.append(encoder("/"));
        stringToSign.append("&");

        stringToSign.append(encoder(buildUrlAndParam(param.getQueryParams())));
        byte[] signatureBytes;
        // Any other algorithm name, including null, falls back to HMAC-SHA1.
        if ("HMAC-SHA256".equals(algorithm)) {
            signatureBytes = HashUtils.hmacSha256(accessKeySecret,
                    stringToSign.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            signatureBytes = HashUtils.hmacSha1(accessKeySecret,
                    stringToSign.toString().getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(signatureBytes);
    }

    public static String buildUrlAndParam(Map<String, String> paramMap) {
        // Sorting by key makes the output independent of map iteration order; a null map throws.
        return paramMap.entrySet().stream().sorted(Map.Entry.comparingByKey())
            .map(e -> String.format("%s=%s", encoder(e.getKey()), encoder(e.getValue())))
            .collect(Collectors.joining("&"));
    }

    public static String encoder(String value) {
        // Values StringUtils.isEmpty accepts encode to an empty string, so such a parameter
        // renders as "key=".
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        try {
            // URLEncoder does form encoding; the replacements turn "+" into %20, encode "*" and
            // restore "~", so "a b*~" becomes a%20b%2A~.
            return URLEncoder
                .encode(value, "utf-8")
                .replace("+", "%20")
                .replace("*", "%2A")
                .replace("%7E", "~");
        } catch (Throwable e) {
            // Failures are logged and yield an empty string rather than propagating.
            log.error("fail to do encode, value:{}", value, e);
        }
        return "";
    }

}
