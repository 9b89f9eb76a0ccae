package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** A primary tenant's switchover with its standby. */
@Data
public class SwitchoverObTenantParam {

    private Long primaryTenantId;

    private Long standbyTenantId;

    private Long standbyOcpClusterId;

    private BackupConfigParam backupConfig;
}
