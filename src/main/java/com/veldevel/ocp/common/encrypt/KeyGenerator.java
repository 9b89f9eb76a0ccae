package com.veldevel.ocp.common.encrypt;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Makes key pairs for the platform's encryption. */
public final class KeyGenerator {

    private KeyGenerator() {}

    /** Generates an RSA key pair, both keys Base64 (X.509 public, PKCS#8 private), as OcpRSAUtils reads them. */
    public static EncodedKeyPair geneRsA(int keySize) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keySize);
            KeyPair pair = generator.generateKeyPair();
            return new EncodedKeyPair(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
                    Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("RSA is not available", e);
        }
    }

    /** A key pair, each key Base64-encoded. */
    @Data
    @AllArgsConstructor
    public static class EncodedKeyPair {

        private String publicKey;

        private String privateKey;
    }
}
