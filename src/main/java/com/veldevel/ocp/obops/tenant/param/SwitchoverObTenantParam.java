package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/**
 * A switchover of a primary tenant (the path's, or primaryTenantId in a batch) with one of its standbys; the
 * standby's platform is standbyOcpClusterId (null: this one). With backupConfig the new primary archives its
 * logs there.
 */
@Data
public class SwitchoverObTenantParam {

    private Long primaryTenantId;

    private Long standbyTenantId;

    private Long standbyOcpClusterId;

    private BackupConfigParam backupConfig;
}
