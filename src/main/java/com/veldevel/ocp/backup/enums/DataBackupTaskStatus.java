/*
 * Three states of a data backup task: doing, success, failed.
 */
package com.veldevel.ocp.backup.enums;

public enum DataBackupTaskStatus {
    DOING, SUCCESS, FAILED
}
