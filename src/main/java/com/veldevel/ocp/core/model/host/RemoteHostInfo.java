/*
 * Data holder for facts about a host: hostname, OS, kernel, architecture, CPU count, memory and
 * uptime.
 */
package com.veldevel.ocp.core.model.host;

import lombok.Data;

@Data
public class RemoteHostInfo {

    private Long hostId;
    private String hostname;
    private String os;
    private String kernel;
    private String architecture;
    private Integer cpuCount;
    private Long memoryBytes;
    private Long uptimeSeconds;
}
