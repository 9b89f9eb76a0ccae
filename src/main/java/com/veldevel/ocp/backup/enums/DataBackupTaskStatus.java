package com.veldevel.ocp.backup.enums;

/** States of a data backup task. */
public enum DataBackupTaskStatus {
    DOING, SUCCESS, FAILED
}
