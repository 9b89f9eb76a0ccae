package com.veldevel.ocp.backup.enums;

/** Whether archived logs go to the data backup storage or to a storage of their own. */
public enum LogStorageMode {
    SAME_AS_DATA, INDEPENDENT
}
