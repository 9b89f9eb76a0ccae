/*
 * Restore request holding a backup tenant status and two parameter sets, one naming a backup
 * object and one describing storages. Build it with the builder or a constructor.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.BackupTenantStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RestoreTenantParam {

    private BackupTenantStatus backupTenantStatus;
    private RestoreOnlineTenantRequiredParam restoreOnlineTenantRequiredParam;
    private RestoreOfflineTenantRequiredParam restoreOfflineTenantRequiredParam;
}
