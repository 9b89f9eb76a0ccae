package com.veldevel.ocp.compute.host.param;

import lombok.Data;

/**
 * A host whose agent is to monitor a service, and the port the service listens on there.
 */
@Data
public class HostMonitorInfo {

    private Long hostId;
    private Integer port;
}
