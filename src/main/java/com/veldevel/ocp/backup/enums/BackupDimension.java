/*
 * Two scopes a backup can apply to: cluster or tenant.
 */
package com.veldevel.ocp.backup.enums;

public enum BackupDimension {
    CLUSTER, TENANT
}
