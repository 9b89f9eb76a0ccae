package com.veldevel.ocp.compute.agent.model;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * One install of the agent on a host.
 */
@Data
public class HostAgent {

    private Long id;
    private Long hostId;
    private String version;
    private OffsetDateTime lastInstallTime;
    /** JSON list of the alarms the agent raised at its last poll, or null. */
    private String alarms;
}
