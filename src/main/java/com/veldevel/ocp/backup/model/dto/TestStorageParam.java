/*
 * Request to test one storage: the storage, its role and saved config id for resolving a masked
 * secret, the purpose, and hosts to probe from.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.ObDataType;

import java.util.List;

import lombok.Data;

@Data
public class TestStorageParam {

    private Long clusterId;
    private List<Long> hostIdList;
    private Long storageId;
    private ObDataType storageRole;
    private ObBackupStorageBaseInfo obBackupStorageBaseInfo;
    private BackupPurposeType backupPurposeType;
}
