package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** Options of a failover: with backupConfig the new primary archives its logs there. */
@Data
public class FailoverTenantParam {

    private BackupConfigParam backupConfig;
}
