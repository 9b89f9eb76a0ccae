/*
 * One storage: type, path (bucket and prefix for S3), endpoint and access key pair.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.backup.core.enums.BackupStorageType;

import lombok.Data;

@Data
public class ObBackupStorageBaseInfo {

    private BackupStorageType storageType;
    private String path;
    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
}
