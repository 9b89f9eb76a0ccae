/*
 * Purpose passed to testStorageConfig: backup or restore.
 */
package com.veldevel.ocp.backup.enums;

public enum BackupPurposeType {
    BACKUP, RESTORE
}
