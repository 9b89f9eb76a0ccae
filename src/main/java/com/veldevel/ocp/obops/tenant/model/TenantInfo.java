package com.veldevel.ocp.obops.tenant.model;

import lombok.Data;

/**
 * A tenant in a primary/standby relation: where it is, its role and, for a standby, the primary it follows
 * (primaryTenantId when this platform manages it) and how far it has applied the primary's changes.
 */
@Data
public class TenantInfo {

    private Long ocpClusterId;

    private Long clusterId;

    private String clusterName;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private String tenantRole;

    private String switchoverStatus;

    private String recoveryStatus;

    private String syncScn;

    private String protectionMode;

    private Long recoveryDelay;

    private Long primaryTenantId;

    private String primaryTenantName;

    private String primaryClusterName;
}
