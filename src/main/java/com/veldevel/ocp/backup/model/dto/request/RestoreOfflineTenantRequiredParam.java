/*
 * Adds to the storage description what a restore from those storages needs: backup mode, target
 * cluster, new tenant name, restore time and source tenant name. Equality and toString include
 * inherited fields.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.backup.core.enums.BackupMode;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RestoreOfflineTenantRequiredParam extends ParseObBackupInfoParam {

    private BackupMode backupMode;
    private Long restoreClusterId;
    private String restoreTenantName;
    private OffsetDateTime restoreTime;
    private String sourceTenantName;
}
