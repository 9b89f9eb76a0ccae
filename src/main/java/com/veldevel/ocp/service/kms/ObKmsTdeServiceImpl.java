package com.veldevel.ocp.service.kms;

import com.veldevel.ocp.common.encrypt.OcpAESUtils;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.kms.KmsMasterKeyEntity;
import com.veldevel.ocp.core.metadb.repo.kms.KmsMasterKeyRepository;
import com.veldevel.ocp.service.credential.CredentialServiceImpl;
import com.veldevel.ocp.service.kms.model.DecryptDataKeyInfo;
import com.veldevel.ocp.service.kms.model.DescribeKeyInfo;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyInfo;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Master keys: 32 random bytes, stored encrypted as credentials are; data keys are AES-encrypted under them. */
@Service
@RequiredArgsConstructor
public class ObKmsTdeServiceImpl implements ObKmsTdeService {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final KmsMasterKeyRepository masterKeyRepository;
    private final CredentialServiceImpl credentialService;

    @Override
    public String createMasterKey(String accessKeyId) {
        KmsMasterKeyEntity key = new KmsMasterKeyEntity();
        key.setKeyId(UUID.randomUUID().toString());
        key.setAccessKeyId(accessKeyId);
        key.setEncryptedKey(credentialService.encrypt(random(32)));
        return masterKeyRepository.save(key).getKeyId();
    }

    @Override
    public DescribeKeyInfo describeKey(String keyId, String requestId, String obSignatureKey) {
        masterKey(keyId, obSignatureKey);
        return new DescribeKeyInfo(keyId, "Enabled", requestId);
    }

    @Override
    public GenerateDataKeyInfo generateDataKey(String keyId, String requestId, int numberOfBytes,
            String obSignatureKey) {
        String plain = random(Math.min(Math.max(numberOfBytes, 1), 1024));
        return new GenerateDataKeyInfo(keyId, plain, aes(true, masterKey(keyId, obSignatureKey), plain), requestId);
    }

    @Override
    public DecryptDataKeyInfo decryptDataKey(String keyId, String ciphertextBlob, String requestId,
            String obSignatureKey) {
        return new DecryptDataKeyInfo(keyId, aes(false, masterKey(keyId, obSignatureKey), ciphertextBlob), requestId);
    }

    /** The key's material, if the key is the access key's (another's is as unknown). */
    private String masterKey(String keyId, String accessKeyId) {
        return masterKeyRepository.findById(keyId).filter(k -> k.getAccessKeyId().equals(accessKeyId))
                .map(k -> credentialService.decrypt(k.getEncryptedKey()))
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "KMS key " + keyId));
    }

    private static String aes(boolean encrypt, String key, String text) {
        try {
            return encrypt ? OcpAESUtils.encrypt(key, text) : OcpAESUtils.decrypt(key, text);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new OcpException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "CiphertextBlob: " + e.getMessage());
        }
    }

    private static String random(int bytes) {
        byte[] key = new byte[bytes];
        RANDOM.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }
}
