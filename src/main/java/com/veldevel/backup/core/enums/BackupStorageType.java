package com.veldevel.backup.core.enums;

/** Where backups are kept: a directory on the hosts, or an S3 bucket. */
public enum BackupStorageType {
    FILE, S3
}
