package com.veldevel.ocp.backup.enums;

/** How a queried time range is read. */
public enum ObQueryTimeScopeType {
    LAST_DAY, LAST_WEEK, LAST_MONTH
}
