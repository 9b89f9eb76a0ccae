package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.LogStorageMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A backup storage config: the data storage and where archived logs go; storageId names its saved row. */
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
