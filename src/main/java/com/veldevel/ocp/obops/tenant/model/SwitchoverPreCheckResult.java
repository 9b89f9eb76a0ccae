package com.veldevel.ocp.obops.tenant.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A check before a primary tenant (tenantId) and its standby swap roles. */
@Data
@EqualsAndHashCode(callSuper = true)
public class SwitchoverPreCheckResult extends ObTenantPreCheckResult {

    private Long standbyTenantId;
}
