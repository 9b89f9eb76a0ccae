package com.veldevel.ocp.core.security.util;

import com.veldevel.ocp.common.encrypt.OcpRSAUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.server.common.config.security.utils.SensitiveDataDecryptor;

import java.security.GeneralSecurityException;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Decrypts secrets that clients send encrypted with the platform's sensitive-data public key. */
@Slf4j
@Component
public class SensitiveDataUtils {

    /**
     * Static so the static helpers can use it; it is set once Spring injects the bean.
     */
    private static SensitiveDataDecryptor decryptor;

    @Autowired
    public void setDecryptor(SensitiveDataDecryptor sensitiveDataDecryptor) {
        SensitiveDataUtils.decryptor = sensitiveDataDecryptor;
    }

    public static String decryptIfNeeded(String value) {
        // Before the decryptor is injected, or for null or empty input, the value passes through
        // unchanged.
        if (StringUtils.isEmpty(value) || decryptor == null) {
            return value;
        }
        try {
            return OcpRSAUtils.decryptByPrivate(decryptor.getSensitiveDataPrivateKey(), value);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return value;
        }
    }

    public static void decryptAndSetIfNeeded(String value, Consumer<String> setter) {
        if (value != null) {
            setter.accept(decryptIfNeeded(value));
        }
    }

    /** As decryptAndSetIfNeeded; a ciphertext-like value that does not decrypt is refused with the code. */
    public static void decryptIfNeededAndSet(String value, Consumer<String> setter, ErrorCodes errorCode) {
        String plain = decryptIfNeeded(value);
        // Refused only when the value comes back unchanged and has the ciphertext shape: 342
        // base64 characters plus "==", 344 in all.
        ExceptionUtils.illegalArgs(!plain.equals(value) || !value.matches("[A-Za-z0-9+/]{342}=="), errorCode);
        setter.accept(plain);
    }

    public static <T> void decryptAndSetIfObjNotNullAndNeeded(T object, Function<T, String> getter,
            Consumer<String> setter) {
        if (object != null) {
            decryptAndSetIfNeeded(getter.apply(object), setter);
        }
    }

    /** Sets a database password after checking the database's password rules; one breaking them is refused. */
    public static void decryptObPasswdIfNeededThenValidateAndSet(String value, Consumer<String> setter,
            ErrorCodes errorCode) {
        String plain = decryptIfNeeded(value);
        int kinds = 0;
        // Counts the kinds present: upper case, lower case, digit, listed symbol.
        for (String kind : new String[] {"[A-Z]", "[a-z]", "[0-9]", "[~!@#%^&*_\\-+=|()\\[\\]:;,.?/]"}) {
            kinds += plain != null && plain.matches(".*" + kind + ".*") ? 1 : 0;
        }
        // Needs 8 to 32 characters, all letters, digits or listed symbols, and at least three
        // kinds: "Abcdefg1" passes, "abcdefg1" is refused; null is refused.
        ExceptionUtils.illegalArgs(plain != null && plain.matches("[A-Za-z0-9~!@#%^&*_\\-+=|()\\[\\]:;,.?/]{8,32}")
                && kinds >= 3, errorCode);
        setter.accept(plain);
    }
}
