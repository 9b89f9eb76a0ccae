package com.veldevel.ocp.backup.model.dto.response;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A data backup set found in a backup storage.
 */
@Data
@AllArgsConstructor
public class BackupDataSet {

    private Long backupSetId;
    private String backupType;
    /** The earliest time a restore from it reaches. */
    private OffsetDateTime minRestoreTime;
    private Long outputBytes;
}
