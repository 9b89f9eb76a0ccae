package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** A standby of the primary tenant, restored from its backup. */
@Data
public class CreateStandbyTenantParam {

    /**
     * Bean validation rejects a request without this or tenantName; the rest are optional.
     */
    @NotNull
    private Long primaryTenantId;

    private Long primaryOcpClusterId;

    @NotNull
    private String tenantName;

    private String standbyROPassword;

    /**
     * Storage that holds the primary's backup the standby is restored from.
     */
    private BackupConfigParam backupConfig;
}
