package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** A log backup storage to test. */
@Data
public class TestLogBackupStorageParam {

    @NotNull
    private BackupConfigParam backupConfig;
}
