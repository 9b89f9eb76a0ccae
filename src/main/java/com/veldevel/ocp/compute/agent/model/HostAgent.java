/*
 * One agent install of a host, copied by name from its row; alarms are JSON text.
 */
package com.veldevel.ocp.compute.agent.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class HostAgent {

    private Long id;
    private Long hostId;
    private String version;
    private OffsetDateTime lastInstallTime;
    private String alarms;
}
