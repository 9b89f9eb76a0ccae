/*
 * Per-host outcome of connection checks over SSH and to the agent, each with a message.
 */
package com.veldevel.ocp.compute.host.model;

import lombok.Data;

@Data
public class HostConnectResult {

    private Long hostId;
    private boolean sshConnected;
    private String sshMessage;
    private boolean agentConnected;
    private String agentMessage;
}
