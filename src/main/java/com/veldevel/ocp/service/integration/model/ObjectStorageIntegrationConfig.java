package com.veldevel.ocp.service.integration.model;

import lombok.Data;

/** A stored object storage integration as answered; the secret is never given back. */
@Data
public class ObjectStorageIntegrationConfig {

    private Long id;

    private String name;

    private ObjectStorageType type;

    /** The directory of LOCAL and NFS, the endpoint URL of S3. */
    private String endpoint;

    private String bucket;

    private String accessKeyId;

    private String description;
}
