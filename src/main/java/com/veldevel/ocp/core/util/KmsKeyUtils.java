package com.veldevel.ocp.core.util;

import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.common.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Derives the secret of a KMS access key from its id and the platform's KMS secret
 * (ocp.kms.tde.encrypt.secret-key), so that no per-key secret is stored: the platform hands the
 * derived secret to the cluster once and recomputes it on every signed call.
 */
public final class KmsKeyUtils {

    private KmsKeyUtils() {}

    /**
     * Returns Base64(HMAC-SHA256(secretKey, accessKeyId)), or "" when either part is empty.
     */
    public static String generateKmsSK(String accessKeyId, String secretKey) {
        if (StringUtils.isEmpty(accessKeyId) || StringUtils.isEmpty(secretKey)) {
            return "";
        }
        return Base64.getEncoder().encodeToString(
                HashUtils.hmacSha256(secretKey, accessKeyId.getBytes(StandardCharsets.UTF_8)));
    }
}
