package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** The access key of an object storage; the secret may arrive encrypted. */
@Data
public class ObjectStorageSecretParam {

    private String accessKeyId;

    private String accessKeySecret;
}
