package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

/**
 * A standby tenant to create from the primary tenant's backup: its name, its units (one per zone, of the unit
 * spec), the password of the primary's standbyro user, and the backup to restore (the primary's own storage when
 * null). primaryOcpClusterId names the platform managing the primary (null: this one).
 */
@Data
public class CreateStandbyTenantParam {

    @NotNull
    private Long primaryTenantId;

    private Long primaryOcpClusterId;

    @NotBlank
    private String tenantName;

    @NotNull
    private List<String> zoneList;

    @NotNull
    private Long unitSpecId;

    private Integer unitCount;

    @NotBlank
    private String standbyROPassword;

    private BackupConfigParam backupConfig;
}
