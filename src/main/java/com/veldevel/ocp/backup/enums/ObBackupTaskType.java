/*
 * Task kinds that tag a BackupCommonResponse; drills use RESTORE and SAMPLING_INSPECT.
 */
package com.veldevel.ocp.backup.enums;

public enum ObBackupTaskType {
    DATA_BACKUP_NOW, RESTORE, BACKUP_STRATEGY, SAMPLING_INSPECT, LOG_BACKUP
}
