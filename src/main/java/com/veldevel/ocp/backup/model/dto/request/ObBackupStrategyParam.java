/*
 * Request setting one backup strategy for a list of objects: mode, storage config, and cron texts
 * for full and incremental backups. The storage config may be null.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;

import java.util.List;

import lombok.Data;

@Data
public class ObBackupStrategyParam {

    private List<ObBackupObject> obBackupObjectList;
    private BackupMode backupMode;
    private ObBackupServiceStorageConfig obBackupStorageConfig;
    private String fullBackupCron;
    private String incrementalBackupCron;
}
