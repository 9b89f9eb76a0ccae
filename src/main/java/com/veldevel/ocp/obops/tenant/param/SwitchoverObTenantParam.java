/*
 * Lombok holder of a primary and standby tenant id pair plus backup storage settings.
 */
package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

@Data
public class SwitchoverObTenantParam {

    private Long primaryTenantId;

    private Long standbyTenantId;

    private Long standbyOcpClusterId;

    private BackupConfigParam backupConfig;
}
