package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** A standby's new primary; backupConfig: its log storage. */
@Data
public class ModifyTenantLogRestoreSourceParam {

    private Long primaryTenantId;

    /**
     * The platform managing the new primary that primaryTenantId names.
     */
    private Long primaryOcpClusterId;

    private String standbyROPassword;

    private BackupConfigParam backupConfig;
}
