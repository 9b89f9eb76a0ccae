package com.veldevel.ocp.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Message digests and HMACs for request signatures; the key of an HMAC is taken as UTF-8 text. */
public final class HashUtils {

    private HashUtils() {}

    public static byte[] hmacSha256(String key, byte[] data) {
        return hmac("HmacSHA256", key, data);
    }

    public static byte[] hmacSha1(String key, byte[] data) {
        return hmac("HmacSHA1", key, data);
    }

    /** MD5 of the data, used to fold a request body into the string a client signs. */
    public static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide MD5, HmacSHA1 and HmacSHA256, so this only signals
            // a broken runtime.
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    private static byte[] hmac(String algorithm, String key, byte[] data) {
        try {
            // A new Mac is created per call because Mac instances are not thread-safe. A null key
            // throws NullPointerException.
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(algorithm + " is not available", e);
        }
    }
}
