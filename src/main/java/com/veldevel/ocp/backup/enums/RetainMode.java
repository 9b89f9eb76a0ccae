package com.veldevel.ocp.backup.enums;

/** Which backup sets a delete of backup data keeps: the latest successful one (restores stay possible) or none. */
public enum RetainMode {
    RETAIN_LATEST, RETAIN_NONE
}
