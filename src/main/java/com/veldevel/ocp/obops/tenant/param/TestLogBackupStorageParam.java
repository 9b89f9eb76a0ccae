package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A log backup storage to test. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestLogBackupStorageParam {

    @NotNull
    private BackupConfigParam backupConfig;
}
