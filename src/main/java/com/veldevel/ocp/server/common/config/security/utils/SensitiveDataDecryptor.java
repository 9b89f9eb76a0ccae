/*
 * Loads an RSA key pair from two stored properties at startup and accepts it only if an
 * encrypt-then-decrypt round trip succeeds, then exposes the public key wrapped in
 * SensitiveDataKey and the private key as a string. When the stored pair fails that check, init
 * takes a global distributed lock so that one instance generates a new 1024-bit pair and writes it
 * into the existing properties. An instance that cannot get the lock within five seconds only
 * re-reads the properties, relying on the lock holder's result. The two key fields are written
 * only after a pair has passed validation or has just been generated.
 */
package com.veldevel.ocp.server.common.config.security.utils;

import com.veldevel.ocp.common.encrypt.KeyGenerator;
import com.veldevel.ocp.common.encrypt.OcpRSAUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.distributed.lock.LockKeys;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.metadb.repo.property.PropertyEntity;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.security.model.SensitiveDataKey;

import jakarta.annotation.PostConstruct;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SensitiveDataDecryptor {

    private static final int KEY_SIZE = 1024;

    protected static final String KEY_ENCRYPTION_PUBLIC_KEY = "ocp.sensitive-data.encryption.public-key";
    protected static final String KEY_ENCRYPTION_PRIVATE_KEY = "ocp.sensitive-data.encryption.private-key";

    /**
     * Null until init has loaded or generated a pair.
     */
    private String sensitiveDataPublicKey;

    @Getter
    private String sensitiveDataPrivateKey;

    @Autowired
    private PropertyService propertyService;

    @Autowired
    private LockManager lockManager;

    @PostConstruct
    public void init() throws InterruptedException {
        // Fast path: a valid stored pair needs no lock.
        boolean success = this.validateAndSetKeys();
        if (success) {
            log.info("Sensitive data encryption key is legal.");
            return;
        }
        // The lock name is built from this class's name, so every instance contends for the same
        // lock.
        Lock lock = lockManager.obtain(LockKeys.globalKey(this.getClass().getName()), 10);
        boolean acquired = lock.tryLock(5, TimeUnit.SECONDS);
        if (!acquired) {
            // Without the lock this instance never generates keys, and startup fails with
            // RuntimeException if the properties still do not hold a valid pair.
            if (!this.validateAndSetKeys()) {
                throw new RuntimeException(
                        "Init sensitive data key failed, please check sensitive data key configuration.");
            }
            return;
        }
        try {
            // Runs under the lock, and re-checks the properties first because another instance may
            // have stored a valid pair after the first check.
            refreshAndSetKeys();
        } finally {
            // Unlocking in finally releases the lock even when generation or the property update
            // throws.
            lock.unlock();
        }
    }

    public SensitiveDataKey getSensitiveDataPublicKey() {
        return new SensitiveDataKey(sensitiveDataPublicKey);
    }

    /**
     * On failure the fields are left unchanged.
     */
    private boolean validateAndSetKeys() {
        Optional<PropertyEntity> publicKeyEntity = propertyService.safeGetByKey(KEY_ENCRYPTION_PUBLIC_KEY);
        Optional<PropertyEntity> privateKeyEntity = propertyService.safeGetByKey(KEY_ENCRYPTION_PRIVATE_KEY);
        String publicKey = publicKeyEntity.map(PropertyEntity::getValue).orElse(null);
        String privateKey = privateKeyEntity.map(PropertyEntity::getValue).orElse(null);
        boolean valid = validateKey(publicKey, privateKey);
        if (valid) {
            this.sensitiveDataPublicKey = publicKey;
            this.sensitiveDataPrivateKey = privateKey;
        }
        log.info("Validate and set keys, publicKey={}, valid={}", publicKey, valid);
        return valid;
    }

    private void refreshAndSetKeys() {
        Optional<PropertyEntity> publicKeyEntity = propertyService.safeGetByKey(KEY_ENCRYPTION_PUBLIC_KEY);
        Optional<PropertyEntity> privateKeyEntity = propertyService.safeGetByKey(KEY_ENCRYPTION_PRIVATE_KEY);
        String publicKey = publicKeyEntity.map(PropertyEntity::getValue).orElse(null);
        String privateKey = privateKeyEntity.map(PropertyEntity::getValue).orElse(null);
        boolean valid = validateKey(publicKey, privateKey);
        if (!valid) {
            // Reached only when the stored pair is missing, empty or fails the round trip.
            KeyGenerator.EncodedKeyPair encodedKeyPair = KeyGenerator.geneRsA(KEY_SIZE);
            publicKey = encodedKeyPair.getPublicKey();
            privateKey = encodedKeyPair.getPrivateKey();
            log.info("Generate new rsa key, publicKey={}", publicKey);
            // Only properties that already exist are updated; if one is absent, the new key is
            // held only in this instance's fields.
            publicKeyEntity
                    .ifPresent(propertyEntity -> propertyService.innerUpdateAndRefreshRunningProperty(
                            propertyEntity.getId(), encodedKeyPair.getPublicKey()));
            privateKeyEntity
                    .ifPresent(propertyEntity -> propertyService.innerUpdateAndRefreshRunningProperty(
                            propertyEntity.getId(), encodedKeyPair.getPrivateKey()));
        }

        // At this point the pair is either the validated stored one or the one just generated.
        sensitiveDataPublicKey = publicKey;
        sensitiveDataPrivateKey = privateKey;
        log.info("Refresh and set keys, publicKey={}", publicKey);
    }

    /**
     * Either key empty gives false at once; otherwise a random ten-character string is encrypted
     * with the public key and must come back unchanged from the private key, and any exception,
     * including Errors, counts as invalid.
     */
    private boolean validateKey(String publicKey, String privateKey) {
        if (StringUtils.isEmpty(publicKey) || StringUtils.isEmpty(privateKey)) {
            return false;
        }
        try {
            String str = RandomStringUtils.randomAlphanumeric(10);
            String encrypted = OcpRSAUtils.encrypt(publicKey, str);
            String decrypted = OcpRSAUtils.decryptByPrivate(privateKey, encrypted);
            if (decrypted == null) {
                return false;
            }
            // Keys from different pairs give a different string or an exception, and either result
            // returns false.
            return str.equals(decrypted);
        } catch (Throwable e) {
            log.info("Validate sensitive data encryption key failed.", e);
            return false;
        }
    }
}
