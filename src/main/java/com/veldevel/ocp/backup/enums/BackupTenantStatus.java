package com.veldevel.ocp.backup.enums;

/** Whether the tenant to restore from still exists (ONLINE) or is known only by its backup (OFFLINE). */
public enum BackupTenantStatus {
    ONLINE, OFFLINE
}
