/*
 * Schedule state; the scheduler only triggers strategies marked RUNNING.
 */
package com.veldevel.ocp.backup.enums;

public enum BackupScheduleStatus {
    RUNNING, STOPPED
}
