package com.veldevel.ocp.backup.enums;

/** States of a log secondary backup (copy of archived logs to a second storage). */
public enum LogSecondaryBackupStatus {
    DOING, STOPPED, FAILED
}
