package com.veldevel.ocp.backup.enums;

/** Whether a backup object is a whole cluster or one tenant. */
public enum BackupDimension {
    CLUSTER, TENANT
}
