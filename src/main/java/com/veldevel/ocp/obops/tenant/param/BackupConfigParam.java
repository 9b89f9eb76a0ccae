package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.backup.core.enums.BackupStorageType;

import lombok.Data;

/**
 * A backup storage given with a standby request: where the data backups and the archived logs are (FILE: absolute
 * directories; S3: bucket/prefix at endpoint, signed with ossSecretModel).
 */
@Data
public class BackupConfigParam {

    private BackupStorageType storageType;

    private String dataBackupPath;

    private String logBackupPath;

    private String endpoint;

    private ObjectStorageSecretParam ossSecretModel;
}
