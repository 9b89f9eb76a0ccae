package com.veldevel.ocp.storage.object.model;

import lombok.Data;

/** An object kept outside the store, registered by its size and checksum. */
@Data
public class CreateExternalObjectStorageRequest {

    private Long size;

    /**
     * The store computes neither checksum for external objects; both are kept as given.
     */
    private String sha1;

    private String sha256;
}
