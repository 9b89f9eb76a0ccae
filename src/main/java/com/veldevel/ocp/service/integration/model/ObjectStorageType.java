/*
 * The kinds of object storage an integration can point at.
 */
package com.veldevel.ocp.service.integration.model;

public enum ObjectStorageType {
    LOCAL,
    NFS,
    S3
}
