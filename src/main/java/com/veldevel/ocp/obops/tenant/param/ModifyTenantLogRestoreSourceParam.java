package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** A standby's new primary (standbyro's password, else the kept one); backupConfig: its log storage. */
@Data
public class ModifyTenantLogRestoreSourceParam {

    private Long primaryTenantId;

    private Long primaryOcpClusterId;

    private String standbyROPassword;

    private BackupConfigParam backupConfig;
}
