/*
 * Names what a backup request targets: cluster, tenant and dimension, with Lombok accessors. The
 * short constructors leave the fields they don't take null.
 */
package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.enums.BackupDimension;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ObBackupObject {

    private Long clusterId;
    private Long tenantId;
    private BackupDimension backupDimension;

    public ObBackupObject(Long clusterId) {
        this.clusterId = clusterId;
    }

    public ObBackupObject(Long clusterId, Long tenantId) {
        this.clusterId = clusterId;
        this.tenantId = tenantId;
    }
}
