/*
 * The two ways a backup is taken: physical or logical.
 */
package com.veldevel.backup.core.enums;

public enum BackupMode {
    PHYSICAL_BACKUP, LOGICAL_BACKUP
}
