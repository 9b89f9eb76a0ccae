package com.veldevel.ocp.service.kms.factory;

import com.veldevel.ocp.service.kms.model.KmsProviderInfo;

import java.util.List;

import org.springframework.stereotype.Component;

/** The KMS providers on offer: the program's own KMS, and an outside one reached through a KmsClient. */
@Component
public class KmsClientFactory {

    /**
     * Own keys need no fields, and their entities store no provider code.
     */
    public static final KmsProviderInfo OWN = new KmsProviderInfo("OCP_KMS", "Built-in KMS", "kms", List.of());

    /**
     * The fields name the keys that the outside KMS JSON must hold, as ObKmsTdeServiceImpl reads
     * them.
     */
    public static final KmsProviderInfo EXTERNAL = new KmsProviderInfo("EXTERNAL_KMS", "Outside KMS", "kms",
            List.of("host", "accessKeyId", "accessKeySecret", "masterKeyId"));

    public List<KmsProviderInfo> getAvailableProviders() {
        return List.of(OWN, EXTERNAL);
    }

    /**
     * A new client is made on each call.
     */
    public KmsClient getClient(String host, String accessKeyId, String accessKeySecret) {
        return new KmsClient(host, accessKeyId, accessKeySecret);
    }
}
