/*
 * Secondary log backup states: doing, stopped or failed.
 */
package com.veldevel.ocp.backup.enums;

public enum LogSecondaryBackupStatus {
    DOING, STOPPED, FAILED
}
