package com.veldevel.ocp.backup.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Kinds of backup agent components, installed from the packages named packageName. */
@Getter
@AllArgsConstructor
public enum AgentType {
    BACKUP_AGENT("ob-backup-agent");

    private final String packageName;
}
