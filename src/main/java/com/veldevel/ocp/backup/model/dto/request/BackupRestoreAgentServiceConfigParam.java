package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;

import java.util.List;

import lombok.Data;

/**
 * A backup agent service to install or configure.
 */
@Data
public class BackupRestoreAgentServiceConfigParam {

    private List<Long> hostIdList;
    private ObBackupServiceStorageConfig obBackupStorageParam;
}
