/*
 * Request to back up one object now, incremental when the flag is set.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.ObBackupObject;

import lombok.Data;

@Data
public class BackupNowParam {

    private ObBackupObject obBackupObject;
    private boolean incremental;
}
