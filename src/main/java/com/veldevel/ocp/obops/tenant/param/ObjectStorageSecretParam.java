package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** An object storage's access key. */
@Data
public class ObjectStorageSecretParam {

    private String accessKeyId;

    private String accessKeySecret;
}
