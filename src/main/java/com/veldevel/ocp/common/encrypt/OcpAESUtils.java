/*
 * Encrypts and decrypts with AES-GCM by two key routes: a text key hashed by SHA-256 into 32 bytes
 * for Base64 strings, or a password stretched by PBKDF2 over a fresh random salt for byte arrays.
 * Both routes share seal, which puts a fresh random IV before the cipher text and tag, and open,
 * which reads that IV back off the front. The password layout adds the 16-byte salt first: salt,
 * IV, cipher text plus tag.
 */
package com.veldevel.ocp.common.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-256-GCM encryption for secrets at rest. */
public final class OcpAESUtils {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Seal draws a new random IV on every call, so two encryptions under one key never share one
     * by design.
     */
    private static final int IV_LENGTH = 12;
    private static final int SALT_LENGTH = 16;
    /**
     * A 16-byte tag, so sealing an empty plain text yields 12 + 16 = 28 bytes.
     */
    private static final int TAG_BITS = 128;
    /**
     * The iteration count is not stored with the data; changing it or the salt length makes
     * existing password data undecryptable.
     */
    private static final int PBKDF2_ITERATIONS = 65536;
    private static final SecureRandom RANDOM = new SecureRandom();

    private OcpAESUtils() {}

    /** Encrypts the text with the secret key; gives Base64(IV + cipher text). */
    public static String encrypt(String secretKey, String plainText) throws GeneralSecurityException {
        byte[] data = seal(sha256(secretKey), plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Reverses encrypt with the same SHA-256 key; a wrong key or altered text fails the GCM tag
     * check with a GeneralSecurityException.
     */
    public static String decrypt(String secretKey, String cipherText) throws GeneralSecurityException {
        return new String(open(sha256(secretKey), Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }

    /** Encrypts the bytes with a password; gives salt + IV + cipher text. */
    public static byte[] encryptWithPassword(String password, byte[] plain) throws GeneralSecurityException {
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        byte[] sealed = seal(pbkdf2(password, salt), plain);
        // E.g. 5 plain bytes give 16 salt + 12 IV + 5 + 16 tag = 49 bytes.
        return ByteBuffer.allocate(salt.length + sealed.length).put(salt).put(sealed).array();
    }

    public static byte[] decryptWithPassword(String password, byte[] data) throws GeneralSecurityException {
        // Rejects input too short for salt and IV, 28 bytes, before slicing; the tag length is
        // left to the cipher.
        if (data.length < SALT_LENGTH + IV_LENGTH) {
            throw new GeneralSecurityException("data too short");
        }
        // The stored salt is read back so PBKDF2 derives the same key.
        byte[] salt = Arrays.copyOf(data, SALT_LENGTH);
        return open(pbkdf2(password, salt), Arrays.copyOfRange(data, SALT_LENGTH, data.length));
    }

    private static byte[] seal(byte[] key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(plain);
        return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
    }

    private static byte[] open(byte[] key, byte[] data) throws GeneralSecurityException {
        if (data.length < IV_LENGTH) {
            throw new GeneralSecurityException("data too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read in place from the first 12 bytes; the rest, cipher text and tag, is
        // decrypted without copying.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    /**
     * Any text of any length becomes a 32-byte AES-256 key; with no salt, equal texts give equal
     * keys.
     */
    private static byte[] sha256(String secretKey) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Derives a 256-bit key with HMAC-SHA256; the same password under a different salt gives a
     * different key.
     */
    private static byte[] pbkdf2(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }
}
