package com.veldevel.ocp.backup.enums;

/** The two kinds of backup data: data backup sets and archived logs. */
public enum ObDataType {
    DATA, LOG
}
