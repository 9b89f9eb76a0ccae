package com.veldevel.ocp.storage.softwarepackage.param;

import lombok.Data;

/** Registers as a package the object that already exists in the object store under this bucket and name. */
@Data
public class CreatePackageRequest {

    private String bucketName;

    /**
     * The object must have a record, and its name must not belong to a package yet.
     */
    private String objectName;
}
