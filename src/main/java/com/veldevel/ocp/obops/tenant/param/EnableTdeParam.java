package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** TDE with the tenant's internal keys, or with master keys of a KMS. */
@Data
public class EnableTdeParam {

    private KmsInfo kmsInfo;

    @Data
    public static class KmsInfo {

        private String provider;

        private String host;

        private String accessKeyId;

        /**
         * Paired with accessKeyId to sign in to the KMS at host.
         */
        private String accessKeySecret;

        private String masterKeyId;
    }
}
