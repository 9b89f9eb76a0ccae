package com.veldevel.ocp.obops.tenant.model;

/** A check before a standby tenant follows another source. */
public class ModifyTenantLogSourcePreCheckResult extends ObTenantPreCheckResult {
}
