/*
 * Three relative query windows: last day, week and month.
 */
package com.veldevel.ocp.backup.enums;

public enum ObQueryTimeScopeType {
    LAST_DAY, LAST_WEEK, LAST_MONTH
}
