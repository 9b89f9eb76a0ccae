package com.veldevel.ocp.backup.enums;

/** States of a data secondary backup (copy of a backup set to a second storage). */
public enum DataSecondaryBackupStatus {
    DOING, COMPLETED, FAILED
}
