package com.veldevel.ocp.obops.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A tenant's TDE state: its tde_method parameter (none until enabled). */
@Data
@AllArgsConstructor
public class TenantTdeInfo {

    /**
     * The platform's tenant id, not the id inside the cluster.
     */
    private Long tenantId;

    private String name;

    private String tdeMethod;
}
