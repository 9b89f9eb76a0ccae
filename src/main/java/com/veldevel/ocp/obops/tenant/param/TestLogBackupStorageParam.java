/*
 * Wraps the backup storage settings to test; validation rejects a null value.
 */
package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class TestLogBackupStorageParam {

    @NotNull
    private BackupConfigParam backupConfig;
}
