package com.veldevel.ocp.service.integration.model;

/** Where an object storage integration keeps objects. */
public enum ObjectStorageType {
    LOCAL,
    NFS,
    S3
}
