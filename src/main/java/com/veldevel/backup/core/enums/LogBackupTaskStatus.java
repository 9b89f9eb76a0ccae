/*
 * The three states a log backup task can be in.
 */
package com.veldevel.backup.core.enums;

public enum LogBackupTaskStatus {
    DOING, SUSPEND, STOP
}
