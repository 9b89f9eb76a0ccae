package com.veldevel.ocp.storage.object.model;

import java.time.OffsetDateTime;

import lombok.Data;

/** A stored object: where it is, what it holds, when it was stored, and whether it is external. */
@Data
public class ObjectStorageMeta {

    private String bucketName;

    private String name;

    /**
     * For files kept in the store, size and sha256 are read from the file and sha1 is null.
     */
    private Long size;

    private String sha1;

    private String sha256;

    private String contentType;

    private Boolean external;

    private OffsetDateTime createTime;
}
