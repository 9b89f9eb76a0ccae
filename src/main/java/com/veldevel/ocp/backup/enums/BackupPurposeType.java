package com.veldevel.ocp.backup.enums;

/** What a tested storage is for: taking backups (read and write) or restoring (read). */
public enum BackupPurposeType {
    BACKUP, RESTORE
}
