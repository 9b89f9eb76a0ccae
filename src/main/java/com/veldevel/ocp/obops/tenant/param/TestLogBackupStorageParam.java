package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** The log backup storage a tenant would archive to after a switchover. */
@Data
public class TestLogBackupStorageParam {

    @NotNull
    private BackupConfigParam backupConfig;
}
