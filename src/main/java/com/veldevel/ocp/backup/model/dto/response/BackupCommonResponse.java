package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.enums.ObBackupTaskType;

import java.util.List;

import lombok.Data;

/**
 * Result of a backup operation over one or more backup objects.
 */
@Data
public class BackupCommonResponse {

    private ObBackupTaskType obBackupTaskType;
    private List<BackupObjectOpsResult> backupObjectOpsResultList;
}
