/*
 * One row per host and agent process, with CPU and memory limits that are null when unset.
 */
package com.veldevel.ocp.service.parameter.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AgentResourceConfig {

    private String hostIp;

    private String process;

    private Double cpuSpec;

    private Double memSpec;
}
