package com.veldevel.ocp.obops.tenant.model;

import lombok.Data;

/** The primary tenant of a standby to create. */
@Data
public class CheckPrimaryTenantResult {

    /**
     * The primary the new standby would follow; passed tells whether the check succeeded.
     */
    private TenantInfo primaryTenant;

    /**
     * Whether the primary tenant check succeeded.
     */
    private boolean passed;
}
