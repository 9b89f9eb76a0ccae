package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** A standby's new source: the primary (its standbyro password, else the kept one), or the log in backupConfig. */
@Data
public class ModifyTenantLogRestoreSourceParam {

    @NotNull
    private Long primaryTenantId;

    private Long primaryOcpClusterId;

    private String standbyROPassword;

    private BackupConfigParam backupConfig;
}
