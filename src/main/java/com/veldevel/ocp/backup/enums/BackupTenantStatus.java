/*
 * Tenant state; restore drills here always request ONLINE restores.
 */
package com.veldevel.ocp.backup.enums;

public enum BackupTenantStatus {
    ONLINE, OFFLINE
}
