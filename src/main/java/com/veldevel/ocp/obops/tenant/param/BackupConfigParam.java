package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.backup.core.enums.BackupStorageType;

import lombok.Data;

/** A backup storage: the directories of a tenant's backup, S3 ones at endpoint. */
@Data
public class BackupConfigParam {

    /**
     * Decides which of the fields below apply; endpoint and ossSecretModel belong to S3 storage.
     */
    private BackupStorageType storageType;

    private String dataBackupPath;

    private String logBackupPath;

    private String endpoint;

    /**
     * Access key pair for the object storage at endpoint.
     */
    private ObjectStorageSecretParam ossSecretModel;
}
