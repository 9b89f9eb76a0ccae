/*
 * A tenant's unit-config limits from its first resource pool, with its active resource plan; the
 * limits are null without a pool.
 */
package com.veldevel.ocp.obops.resource.model;

import lombok.Data;

@Data
public class ObTenantResourceConfig {

    private Double maxCpu;

    private Double minCpu;

    private Long memorySize;

    private Long logDiskSize;

    private Long maxIops;

    private Long minIops;

    private String resourceManagerPlan;
}
