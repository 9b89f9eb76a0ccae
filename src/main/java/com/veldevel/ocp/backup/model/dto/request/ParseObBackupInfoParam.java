/*
 * Request naming a backup's data and log storages with the log storage mode, a saved config id,
 * and separate host lists for data and log.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;

import java.util.List;

import lombok.Data;

@Data
public class ParseObBackupInfoParam {

    private List<Long> hostIdList;
    private List<Long> logHostIdList;
    private Long storageId;
    private ObBackupStorageBaseInfo obBackupStorageBaseInfo;
    private LogStorageMode logStorageMode;
    private ObBackupStorageBaseInfo logBackupStorageBaseInfo;
}
