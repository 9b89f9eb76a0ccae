/*
 * Object storage integration input; it carries the access key secret that the config class lacks,
 * and has no validation constraints.
 */
package com.veldevel.ocp.service.integration.param;

import com.veldevel.ocp.service.integration.model.ObjectStorageType;

import lombok.Data;

@Data
public class ObjectStorageIntegrationParam {

    private Long id;

    private String name;

    private ObjectStorageType type;

    private String endpoint;

    private String bucket;

    private String accessKeyId;

    private String accessKeySecret;

    private String description;
}
