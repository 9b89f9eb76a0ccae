/*
 * Secondary data backup states: doing, completed or failed.
 */
package com.veldevel.ocp.backup.enums;

public enum DataSecondaryBackupStatus {
    DOING, COMPLETED, FAILED
}
