/*
 * Two backup data kinds: data and log.
 */
package com.veldevel.ocp.backup.enums;

public enum ObDataType {
    DATA, LOG
}
