/*
 * Life-cycle states of a binlog instance.
 */
package com.veldevel.ocp.core.constant.binlog;

public enum BinlogInstanceStatus {
    CREATING,
    RUNNING,
    STOPPED,
    ABNORMAL
}
