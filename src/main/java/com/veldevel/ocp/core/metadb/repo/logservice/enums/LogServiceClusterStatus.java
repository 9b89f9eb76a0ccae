package com.veldevel.ocp.core.metadb.repo.logservice.enums;

public enum LogServiceClusterStatus {
    /**
     * Stored by name in a 16-character column, so constant names must stay that short.
     */
    RUNNING, ABNORMAL, STOPPED, OPERATING;

    /** Not while an operation runs on it. */
    public boolean canManualOperate() {
        return this != OPERATING;
    }
}
