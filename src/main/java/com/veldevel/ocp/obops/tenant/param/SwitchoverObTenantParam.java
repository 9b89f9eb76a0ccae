package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/**
 * A primary tenant's (the path's; in a batch, this one) switchover with its standby; the new primary archives its
 * log to backupConfig if given.
 */
@Data
public class SwitchoverObTenantParam {

    private Long primaryTenantId;

    private Long standbyTenantId;

    private Long standbyOcpClusterId;

    private BackupConfigParam backupConfig;
}
