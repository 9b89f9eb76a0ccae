package com.veldevel.ocp.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/** RSA (PKCS#1 v1.5, as browser libraries such as JSEncrypt use) with Base64 keys and cipher text. */
public final class OcpRSAUtils {

    /**
     * PKCS#1 v1.5 padding takes 11 bytes of each block. A 2048-bit key therefore encrypts at most
     * 245 bytes of UTF-8 text, and longer text makes doFinal throw.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private OcpRSAUtils() {}

    /** Encrypts the UTF-8 text with the public key. */
    public static String encrypt(String publicKey, String plainText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key is Base64 of an X.509 SubjectPublicKeyInfo. Bad Base64 throws
        // IllegalArgumentException, not GeneralSecurityException.
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
    }

    /** Decrypts Base64 cipher text made by encrypt with the matching private key. */
    public static String decryptByPrivate(String privateKey, String cipherText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The private key must be Base64 of a PKCS#8 key.
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }
}
