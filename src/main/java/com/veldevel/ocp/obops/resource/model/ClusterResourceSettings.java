package com.veldevel.ocp.obops.resource.model;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;

import lombok.Data;

/**
 * A cluster's resource settings: the assigned percentages of a server's CPU, memory and disk from which the unit
 * view marks it as over its threshold. A patch carries only the settings to change.
 */
@Data
public class ClusterResourceSettings {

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
