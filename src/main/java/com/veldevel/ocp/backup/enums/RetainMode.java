/*
 * Two retention modes: RETAIN_LATEST or RETAIN_NONE.
 */
package com.veldevel.ocp.backup.enums;

public enum RetainMode {
    RETAIN_LATEST, RETAIN_NONE
}
