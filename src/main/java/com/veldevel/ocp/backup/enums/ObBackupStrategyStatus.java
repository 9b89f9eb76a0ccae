/*
 * CONFIGURED when a cluster has at least one strategy, else NOT_CONFIGURED.
 */
package com.veldevel.ocp.backup.enums;

public enum ObBackupStrategyStatus {
    CONFIGURED, NOT_CONFIGURED
}
