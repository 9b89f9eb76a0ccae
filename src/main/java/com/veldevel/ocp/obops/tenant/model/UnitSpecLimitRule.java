package com.veldevel.ocp.obops.tenant.model;

import lombok.Data;

/** The smallest and largest CPU cores and memory of a unit spec. */
@Data
public class UnitSpecLimitRule {

    /**
     * Used when ocp.ob.unit-spec sets nothing; memory bounds are in GiB.
     */
    private Double minCpuCore = 1D;

    private Double maxCpuCore = 128D;

    private Double minMemorySize = 1D;

    private Double maxMemorySize = 1024D;
}
