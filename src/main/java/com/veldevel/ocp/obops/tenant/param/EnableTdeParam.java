package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** TDE with the tenant's internal keys, or (kmsInfo given) with master keys of a KMS. */
@Data
public class EnableTdeParam {

    private KmsInfo kmsInfo;

    /**
     * The KMS: a provider of KmsClientFactory; the program's own needs nothing more (it makes the keys),
     * an outside one its host, access key and master key.
     */
    @Data
    public static class KmsInfo {

        private String provider;

        private String host;

        private String accessKeyId;

        private String accessKeySecret;

        private String masterKeyId;
    }
}
