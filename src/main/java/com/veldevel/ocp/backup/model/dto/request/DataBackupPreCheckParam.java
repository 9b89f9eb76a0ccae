package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.ObBackupObject;

import lombok.Data;

/** A data backup to check before it starts. */
@Data
public class DataBackupPreCheckParam {

    private ObBackupObject obBackupObject;
}
