package com.veldevel.ocp.service.integration.model;

/** Where an object storage integration keeps objects: a local or NFS-mounted directory, or an S3-protocol store. */
public enum ObjectStorageType {
    LOCAL,
    NFS,
    S3
}
