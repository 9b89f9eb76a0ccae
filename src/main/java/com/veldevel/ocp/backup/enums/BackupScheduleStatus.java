package com.veldevel.ocp.backup.enums;

/** Whether a backup strategy (or restore drill) is scheduled to run or stopped. */
public enum BackupScheduleStatus {
    RUNNING, STOPPED
}
