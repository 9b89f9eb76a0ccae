package com.veldevel.ocp.backup.model.dto;

import java.util.List;

import lombok.Data;

/**
 * A backup agent service, its hosts and its storage.
 */
@Data
public class BackupRestoreAgentServiceInfo {

    private List<BackupHost> hostList;
    private ObBackupServiceStorageConfig obBackupStorageConfig;
}
