/*
 * Holds three boolean flags, all false by default, with Lombok accessors.
 */
package com.veldevel.ocp.backup.model;

import lombok.Data;

@Data
public class ObBackupAbility {

    private boolean dataBackup;
    private boolean incrementalBackup;
    private boolean logBackup;
}
