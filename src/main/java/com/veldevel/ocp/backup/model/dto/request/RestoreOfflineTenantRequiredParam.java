package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class RestoreOfflineTenantRequiredParam {

    private List<Long> hostIdList;
    private List<Long> logHostIdList;
    private Long storageId;
    private ObBackupStorageBaseInfo obBackupStorageBaseInfo;
    private LogStorageMode logStorageMode;
    private ObBackupStorageBaseInfo logBackupStorageBaseInfo;
    private BackupMode backupMode;
    private Long restoreClusterId;
    private String restoreTenantName;
    private OffsetDateTime restoreTime;
    private String sourceTenantName;
}
