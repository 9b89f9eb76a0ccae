package com.veldevel.ocp.obops.resource.model;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** The cluster's capacity and assignment with each tenant's share of it, largest memory first. */
@Data
@EqualsAndHashCode(callSuper = true)
public class CapacityUsageStats extends ResourceStats {

    /**
     * Each tenant entry is measured against the whole cluster's capacity, not its own.
     */
    private Long clusterId;

    private List<TenantResourceStats> tenants;
}
