package com.veldevel.ocp.obops.tenant.model;

/** A check before a primary tenant (tenantId) and its standby swap roles. */
public class SwitchoverPreCheckResult extends ObTenantPreCheckResult {
}
