/*
 * Serves the KMS calls that tenants' TDE makes, for two kinds of master key. A key with no
 * provider holds encrypted random bytes, and its data keys are made and opened here with AES. A
 * key with a provider holds the encrypted JSON of an outside KMS, and each call is passed on to
 * that KMS through a KmsClient. Every call first looks the key up for the caller's access key.
 */
package com.veldevel.ocp.service.kms;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.common.encrypt.OcpAESUtils;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.kms.KmsMasterKeyEntity;
import com.veldevel.ocp.core.metadb.repo.kms.KmsMasterKeyRepository;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.kms.factory.KmsClientFactory;
import com.veldevel.ocp.service.kms.model.DecryptDataKeyInfo;
import com.veldevel.ocp.service.kms.model.DescribeKeyInfo;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyInfo;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Master keys: 32 random bytes, stored encrypted as credentials are. */
@Service
@RequiredArgsConstructor
public class ObKmsTdeServiceImpl implements ObKmsTdeService {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final KmsMasterKeyRepository masterKeyRepository;
    private final CredentialService credentialService;
    private final KmsClientFactory kmsClientFactory;

    @Override
    public String createMasterKey(String accessKeyId, String outsideKms) {
        KmsMasterKeyEntity key = new KmsMasterKeyEntity();
        key.setKeyId(UUID.randomUUID().toString());
        key.setAccessKeyId(accessKeyId);
        if (outsideKms == null) {
            // The 32 bytes come back as 44 Base64 characters, which are encrypted before being
            // stored.
            key.setEncryptedKey(credentialService.encrypt(random(32)));
        } else {
            // The outside KMS is asked about its key before anything is saved, so a wrong host,
            // secret or key id throws and no record is made.
            outside(outsideKms, "DescribeKey", Map.of());
            key.setProvider(KmsClientFactory.EXTERNAL.getProvider());
            key.setEncryptedKey(credentialService.encrypt(outsideKms));
        }
        // Returns the generated UUID that later calls pass as keyId.
        return masterKeyRepository.save(key).getKeyId();
    }

    @Override
    public DescribeKeyInfo describeKey(String keyId, String requestId, String obSignatureKey) {
        KmsMasterKeyEntity key = masterKey(keyId, obSignatureKey);
        // Own keys always report Enabled; an outside answer without KeyState gives an empty
        // string.
        return new DescribeKeyInfo(keyId, key.getProvider() == null ? "Enabled"
                : outside(key, "DescribeKey", Map.of()).path("KeyState").asText(), requestId);
    }

    @Override
    public GenerateDataKeyInfo generateDataKey(String keyId, String requestId, int numberOfBytes,
            String obSignatureKey) {
        KmsMasterKeyEntity key = masterKey(keyId, obSignatureKey);
        // Clamps the size to 1..1024: 0 becomes 1, 16 stays 16, 4096 becomes 1024.
        int bytes = Math.min(Math.max(numberOfBytes, 1), 1024);
        if (key.getProvider() != null) {
            JsonNode data = outside(key, "GenerateDataKey", Map.of("NumberOfBytes", String.valueOf(bytes)));
            return new GenerateDataKeyInfo(keyId, data.path("Plaintext").asText(), data.path("CiphertextBlob")
                    .asText(), requestId);
        }
        String plain = random(bytes);
        // The ciphertext is the Base64 data key encrypted under the master key material, and
        // decryptDataKey turns it back into the same Base64 plaintext.
        return new GenerateDataKeyInfo(keyId, plain, aes(true, material(key), plain), requestId);
    }

    @Override
    public DecryptDataKeyInfo decryptDataKey(String keyId, String ciphertextBlob, String requestId,
            String obSignatureKey) {
        KmsMasterKeyEntity key = masterKey(keyId, obSignatureKey);
        return new DecryptDataKeyInfo(keyId, key.getProvider() == null ? aes(false, material(key), ciphertextBlob)
                : outside(key, "Decrypt", Map.of("CiphertextBlob", ciphertextBlob)).path("Plaintext").asText(),
                requestId);
    }

    /** The key, if it is the access key's (another's is as unknown). */
    private KmsMasterKeyEntity masterKey(String keyId, String accessKeyId) {
        // A key that exists but belongs to another access key gives the same not-found error as a
        // missing one.
        return masterKeyRepository.findById(keyId).filter(k -> k.getAccessKeyId().equals(accessKeyId))
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "KMS key " + keyId));
    }

    private String material(KmsMasterKeyEntity key) {
        return credentialService.decrypt(key.getEncryptedKey());
    }

    private JsonNode outside(KmsMasterKeyEntity key, String action, Map<String, String> params) {
        return outside(material(key), action, params);
    }

    /** Calls the outside KMS of the JSON about its key. */
    private JsonNode outside(String kmsJson, String action, Map<String, String> params) {
        JsonNode kms = JsonUtils.parseJsonString(kmsJson);
        Map<String, String> query = new HashMap<>(params);
        // KeyId always comes from the stored JSON, replacing any KeyId in params; a missing JSON
        // field reads as an empty string.
        query.put("KeyId", kms.path("masterKeyId").asText());
        return kmsClientFactory.getClient(kms.path("host").asText(), kms.path("accessKeyId").asText(),
                kms.path("accessKeySecret").asText()).call(action, query);
    }

    private static String aes(boolean encrypt, String key, String text) {
        try {
            return encrypt ? OcpAESUtils.encrypt(key, text) : OcpAESUtils.decrypt(key, text);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new OcpException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "CiphertextBlob: " + e.getMessage());
        }
    }

    /**
     * Returns that many random bytes in Base64, e.g. 16 bytes as 24 characters.
     */
    private static String random(int bytes) {
        byte[] key = new byte[bytes];
        RANDOM.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }
}
