/*
 * Lombok data holder, with builder, of a saved config id, a data storage, and the log storage mode
 * and log storage that BackupStorageConfigService settles together.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.LogStorageMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupServiceStorageConfig {

    private Long storageId;
    private ObBackupStorageBaseInfo obBackupStorageBaseInfo;
    private LogStorageMode logStorageMode;
    private ObBackupStorageBaseInfo logBackupStorageBaseInfo;
}
