/*
 * One host id paired with the port to monitor on it.
 */
package com.veldevel.ocp.compute.host.param;

import lombok.Data;

@Data
public class HostMonitorInfo {

    private Long hostId;
    private Integer port;
}
