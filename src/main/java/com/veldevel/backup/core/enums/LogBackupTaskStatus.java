package com.veldevel.backup.core.enums;

/** States of a log backup (archive) task. */
public enum LogBackupTaskStatus {
    DOING, SUSPEND, STOP
}
