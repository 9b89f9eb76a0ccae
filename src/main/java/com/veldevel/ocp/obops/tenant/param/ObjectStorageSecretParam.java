/*
 * Lombok holder of an object storage access key id and secret.
 */
package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

@Data
public class ObjectStorageSecretParam {

    private String accessKeyId;

    private String accessKeySecret;
}
