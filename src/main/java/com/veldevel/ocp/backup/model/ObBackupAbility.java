package com.veldevel.ocp.backup.model;

import lombok.Data;

/** Which backups a cluster can take now. */
@Data
public class ObBackupAbility {

    private boolean dataBackup;
    private boolean incrementalBackup;
    private boolean logBackup;
}
