package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** The backup a standby of the primary tenant would restore (its strategy's when none is given). */
@Data
public class TestBackupStorageParam {

    @NotNull
    private Long primaryTenantId;

    private Long primaryOcpClusterId;

    private BackupConfigParam backupConfig;
}
