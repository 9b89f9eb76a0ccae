package com.veldevel.ocp.backup.model.dto;

import com.veldevel.backup.core.enums.BackupStorageType;

import lombok.Data;

/** One backup storage: a directory (FILE) or bucket/prefix at an S3 endpoint. */
@Data
public class ObBackupStorageBaseInfo {

    private BackupStorageType storageType;
    private String path;
    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
}
