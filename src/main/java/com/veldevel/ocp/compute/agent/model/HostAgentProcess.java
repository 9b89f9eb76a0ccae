/*
 * One process a host's agent runs, as recorded and as parsed from the agent's answers.
 */
package com.veldevel.ocp.compute.agent.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class HostAgentProcess {

    private Long id;
    private Long hostId;
    private String name;
    private Long pid;
    private Integer port;
    private String status;
    private OffsetDateTime startTime;
}
