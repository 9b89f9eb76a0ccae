package com.veldevel.ocp.obops.resource.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** What a tenant's units are assigned, against the cluster's capacity as the totals. */
@Data
@EqualsAndHashCode(callSuper = true)
public class TenantResourceStats extends ResourceStats {

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    /**
     * The number of units whose assignments are summed into these figures.
     */
    private Integer unitCount;
}
