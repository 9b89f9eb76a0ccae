package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.obops.tenant.param.BackupConfigParam;

import java.util.List;

import lombok.Data;

/**
 * What creating a standby needs of its primary tenant: where it is served, its backup storage (secret left out)
 * and whether it can be followed (passed), with the reasons when not.
 */
@Data
public class CheckPrimaryTenantResult {

    private Long tenantId;

    private String tenantName;

    private Long clusterId;

    private String clusterName;

    private String tenantRole;

    private List<String> accessPoints;

    private BackupConfigParam backupConfig;

    private boolean passed;

    private List<String> failedReasons;
}
