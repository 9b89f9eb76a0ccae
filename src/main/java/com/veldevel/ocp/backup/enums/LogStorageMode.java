/*
 * Two log storage modes: same as data, or independent.
 */
package com.veldevel.ocp.backup.enums;

public enum LogStorageMode {
    SAME_AS_DATA, INDEPENDENT
}
