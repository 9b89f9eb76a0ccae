package com.veldevel.ocp.storage.object.model;

import lombok.Data;

/**
 * A stored object: where it is (bucket and name) and what it holds (size in bytes and SHA-256 checksum).
 */
@Data
public class ObjectStorageMeta {

    private String bucketName;

    private String name;

    private Long size;

    private String sha256;
}
