/*
 * Life-cycle states of a tenant.
 */
package com.veldevel.ocp.core.constant.ob.tenant;

public enum TenantStatus {
    CREATING,
    NORMAL,
    MODIFYING,
    DELETING,
    FAILED
}
