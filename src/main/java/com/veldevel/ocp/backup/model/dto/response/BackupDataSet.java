/*
 * Describes one backup set: its id, type, earliest restore time, output bytes and tenant name.
 */
package com.veldevel.ocp.backup.model.dto.response;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class BackupDataSet {

    private Long backupSetId;
    private String backupType;
    private OffsetDateTime minRestoreTime;
    private Long outputBytes;
    private String tenantName;

    /**
     * This is the only constructor, so the class has no no-argument form; it sets every field
     * except tenantName, which stays null until setTenantName is called.
     */
    public BackupDataSet(Long backupSetId, String backupType, OffsetDateTime minRestoreTime, Long outputBytes) {
        this.backupSetId = backupSetId;
        this.backupType = backupType;
        this.minRestoreTime = minRestoreTime;
        this.outputBytes = outputBytes;
    }
}
