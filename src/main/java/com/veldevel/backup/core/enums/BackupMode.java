package com.veldevel.backup.core.enums;

/** How a backup is taken: by the database itself (physical) or by dumping it through a backup agent (logical). */
public enum BackupMode {
    PHYSICAL_BACKUP, LOGICAL_BACKUP
}
