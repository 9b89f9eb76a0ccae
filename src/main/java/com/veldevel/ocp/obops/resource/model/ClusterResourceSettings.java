package com.veldevel.ocp.obops.resource.model;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.Data;

/** A cluster's thresholds: the assigned CPU, memory and disk percentages over which a server is marked. */
@Data
public class ClusterResourceSettings {

    /**
     * Each threshold is a whole percent from 1 to 100, enforced only when the bean is validated.
     */
    @Min(1)
    @Max(100)
    private Integer cpuUsageThreshold;

    @Min(1)
    @Max(100)
    private Integer memoryUsageThreshold;

    @Min(1)
    @Max(100)
    private Integer diskUsageThreshold;
}
