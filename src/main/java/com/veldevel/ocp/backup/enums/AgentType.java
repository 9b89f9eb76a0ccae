/*
 * Agent kinds; each constant carries a package name exposed through Lombok's getter.
 */
package com.veldevel.ocp.backup.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum AgentType {
    BACKUP_AGENT("ob-backup-agent");

    private final String packageName;
}
