package com.veldevel.ocp.service.kms.factory;

import com.veldevel.ocp.service.kms.model.KmsProviderInfo;

import java.util.List;

import org.springframework.stereotype.Component;

/** The KMS providers on offer: only the program's own KMS (/kms/v1/api) for now. */
@Component
public class KmsClientFactory {

    public static final KmsProviderInfo OWN = new KmsProviderInfo("OCP_KMS", "Built-in KMS", "kms");

    public List<KmsProviderInfo> getAvailableProviders() {
        return List.of(OWN);
    }
}
