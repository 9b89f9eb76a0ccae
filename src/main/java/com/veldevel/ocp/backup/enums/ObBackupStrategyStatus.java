package com.veldevel.ocp.backup.enums;

/** Whether a cluster has a backup strategy. */
public enum ObBackupStrategyStatus {
    CONFIGURED, NOT_CONFIGURED
}
