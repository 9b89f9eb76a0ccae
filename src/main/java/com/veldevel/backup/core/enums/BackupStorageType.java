/*
 * Where backups are kept: files or S3 object storage.
 */
package com.veldevel.backup.core.enums;

public enum BackupStorageType {
    FILE, S3
}
