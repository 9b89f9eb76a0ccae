/*
 * SQL compatibility mode of a tenant: MySQL or Oracle.
 */
package com.veldevel.ocp.core.constant.ob.tenant;

public enum TenantMode {
    MYSQL,
    ORACLE
}
