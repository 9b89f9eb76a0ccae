package com.veldevel.ocp.core.constant.ob.tenant;

/**
 * The SQL compatibility mode of a tenant.
 */
public enum TenantMode {
    MYSQL,
    ORACLE
}
