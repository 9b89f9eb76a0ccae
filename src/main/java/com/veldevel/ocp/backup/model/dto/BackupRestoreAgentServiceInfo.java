/*
 * Lombok data holder describing an agent service: id, type, status, rpmVersion, port and key-value
 * config, plus its hosts and storage config.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.AgentServiceStatus;
import com.veldevel.ocp.backup.enums.AgentType;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class BackupRestoreAgentServiceInfo {

    private List<BackupHost> hostList;
    private ObBackupServiceStorageConfig obBackupStorageConfig;
    private Long id;
    private AgentType agentType;
    private AgentServiceStatus status;
    private String rpmVersion;
    private Integer port;
    private Map<String, String> config;
}
