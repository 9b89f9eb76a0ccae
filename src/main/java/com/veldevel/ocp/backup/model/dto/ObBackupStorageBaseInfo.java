package com.veldevel.ocp.backup.model.dto;

import com.veldevel.backup.core.enums.BackupStorageType;

import lombok.Data;

/**
 * One backup storage. FILE: path is an absolute directory; S3: path is bucket/prefix at endpoint
 * (http://host:port), signed with the access key.
 */
@Data
public class ObBackupStorageBaseInfo {

    private BackupStorageType storageType;
    private String path;
    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
}
