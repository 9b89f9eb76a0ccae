package com.veldevel.ocp.service.integration.param;

import com.veldevel.ocp.service.integration.model.ObjectStorageType;

import lombok.Data;

/** An integration to create, update or validate. */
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
