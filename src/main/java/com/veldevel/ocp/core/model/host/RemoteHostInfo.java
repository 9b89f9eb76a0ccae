package com.veldevel.ocp.core.model.host;

import lombok.Data;

/**
 * Facts of a host as its agent reports them now.
 */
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
