package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** The storage a standby would be restored from: the given one, or the primary tenant's own when null. */
@Data
public class TestBackupStorageParam {

    @NotNull
    private Long primaryTenantId;

    private Long primaryOcpClusterId;

    private BackupConfigParam backupConfig;
}
