/*
 * Lombok data holder for one host: id, IP, agent service status and version.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.AgentServiceStatus;

import lombok.Data;

@Data
public class BackupHost {

    private Long hostId;
    private String ip;
    private AgentServiceStatus status;
    private String version;
}
