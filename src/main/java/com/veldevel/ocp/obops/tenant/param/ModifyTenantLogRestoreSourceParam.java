package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * A new log restore source of a standby tenant: the primary tenant to follow (its standbyro user signs in with
 * standbyROPassword, or the one kept when null), or with backupConfig its archived logs.
 */
@Data
public class ModifyTenantLogRestoreSourceParam {

    @NotNull
    private Long primaryTenantId;

    private Long primaryOcpClusterId;

    private String standbyROPassword;

    private BackupConfigParam backupConfig;
}
