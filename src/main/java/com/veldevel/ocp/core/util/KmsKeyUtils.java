package com.veldevel.ocp.core.util;

import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.common.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Derives a KMS access key's secret from its id and the platform's KMS secret, so none is stored per key. */
public final class KmsKeyUtils {

    private KmsKeyUtils() {}

    /** Returns Base64(HMAC-SHA256(secretKey, accessKeyId)), or "" when either part is empty. */
    public static String generateKmsSK(String accessKeyId, String secretKey) {
        // Gives an empty result when no key can be derived from the inputs.
        if (StringUtils.isEmpty(accessKeyId) || StringUtils.isEmpty(secretKey)) {
            return "";
        }
        // The same id and secret always give the same key, so changing the platform secret changes
        // every derived key.
        return Base64.getEncoder().encodeToString(
                HashUtils.hmacSha256(secretKey, accessKeyId.getBytes(StandardCharsets.UTF_8)));
    }
}
