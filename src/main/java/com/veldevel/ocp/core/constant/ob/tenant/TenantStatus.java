package com.veldevel.ocp.core.constant.ob.tenant;

/**
 * Life-cycle state of a tenant as the platform records it.
 */
public enum TenantStatus {
    CREATING,
    NORMAL,
    MODIFYING,
    DELETING,
    FAILED
}
