package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** Where the new primary archives its log, if anywhere. */
@Data
public class FailoverTenantParam {

    /**
     * Null when the new primary archives no log.
     */
    private BackupConfigParam backupConfig;
}
