package com.veldevel.ocp.backup.model;

import lombok.Data;

/**
 * Which backups a cluster can take now.
 */
@Data
public class ObBackupAbility {

    /** Data, incremental (on a full set) and log backups that can start on some tenant. */
    private boolean dataBackup;
    private boolean incrementalBackup;
    private boolean logBackup;
}
