package com.veldevel.ocp.core.constant.binlog;

/** Life cycle of a binlog cluster; the operation statuses last while its task runs. */
public enum BinlogClusterStatus {
    CREATING,
    RUNNING,
    STARTING,
    STOPPING,
    STOPPED,
    RESTARTING,
    UPGRADING,
    DELETING,
    ABNORMAL;

    /**
     * RUNNING, STOPPED and ABNORMAL are the resting states; a new constant counts as no operation
     * until listed here.
     */
    public boolean isOperation() {
        return this == CREATING || this == STARTING || this == STOPPING || this == RESTARTING || this == UPGRADING
                || this == DELETING;
    }
}
