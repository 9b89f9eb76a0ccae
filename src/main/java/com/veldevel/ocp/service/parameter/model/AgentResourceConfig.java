package com.veldevel.ocp.service.parameter.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The resource limits of an agent process on a host (null: no limit set).
 */
@Data
@AllArgsConstructor
public class AgentResourceConfig {

    private String hostIp;

    private String process;

    /** CPU cores. */
    private Double cpuSpec;

    /** Memory in GB. */
    private Double memSpec;
}
