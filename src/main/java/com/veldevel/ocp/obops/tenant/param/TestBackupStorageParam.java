package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** The backup a standby of the primary tenant would restore. */
@Data
public class TestBackupStorageParam {

    private Long primaryTenantId;

    private Long primaryOcpClusterId;

    /**
     * The storage to check for the primary tenant's backup.
     */
    private BackupConfigParam backupConfig;
}
