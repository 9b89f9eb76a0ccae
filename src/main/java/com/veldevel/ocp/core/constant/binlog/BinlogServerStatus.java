/*
 * Life-cycle states of a binlog server.
 */
package com.veldevel.ocp.core.constant.binlog;

public enum BinlogServerStatus {
    INSTALLING,
    RUNNING,
    STOPPED,
    ABNORMAL
}
