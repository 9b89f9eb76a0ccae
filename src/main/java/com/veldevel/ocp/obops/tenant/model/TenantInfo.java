/*
 * Lombok holder of a tenant's identity, cluster, role fields and primary tenant; every field is a
 * String or wrapper type, so any may be null.
 */
package com.veldevel.ocp.obops.tenant.model;

import lombok.Data;

/** A tenant as its cluster's views show it. */
@Data
public class TenantInfo {

    private Long clusterId;

    private String clusterName;

    private Long tenantId;

    private String tenantName;

    private String tenantRole;

    private String switchoverStatus;

    private String recoveryStatus;

    private String syncScn;

    private String protectionMode;

    private Long recoveryDelay;

    private String logRestoreSource;

    private Long primaryTenantId;

    private String primaryTenantName;
}
