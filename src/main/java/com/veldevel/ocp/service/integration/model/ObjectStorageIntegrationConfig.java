/*
 * An object storage integration's stored settings; unlike the parameter class, it carries no
 * access key secret.
 */
package com.veldevel.ocp.service.integration.model;

import lombok.Data;

@Data
public class ObjectStorageIntegrationConfig {

    private Long id;

    private String name;

    private ObjectStorageType type;

    private String endpoint;

    private String bucket;

    private String accessKeyId;

    private String description;
}
