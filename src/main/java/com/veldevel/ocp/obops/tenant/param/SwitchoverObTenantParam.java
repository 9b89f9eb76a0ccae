package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** A primary tenant's (the path's, or this one) switchover with its standby; backupConfig: a log storage. */
@Data
public class SwitchoverObTenantParam {

    private Long primaryTenantId;

    private Long standbyTenantId;

    private Long standbyOcpClusterId;

    private BackupConfigParam backupConfig;
}
