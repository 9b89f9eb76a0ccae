package com.veldevel.ocp.compute.host.model;

import lombok.Data;

/**
 * Whether the host answers over SSH and through its agent, and why not.
 */
@Data
public class HostConnectResult {

    private Long hostId;
    private boolean sshConnected;
    private String sshMessage;
    private boolean agentConnected;
    private String agentMessage;
}
