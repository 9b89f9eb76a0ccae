package com.veldevel.ocp.storage.object.model;

import java.time.OffsetDateTime;

import lombok.Data;

/** A bucket of the object store as the endpoints show it. */
@Data
public class ObjectStorageBucket {

    /**
     * Filled from the bucket row by matching property names.
     */
    private Long id;

    private String name;

    private String description;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
