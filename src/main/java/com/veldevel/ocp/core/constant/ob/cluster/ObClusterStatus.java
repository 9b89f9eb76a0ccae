package com.veldevel.ocp.core.constant.ob.cluster;

public enum ObClusterStatus {
    CREATING,
    TAKING_OVER,
    RUNNING,
    STARTING,
    STOPPING,
    STOPPED,
    RESTARTING,
    UPGRADING,
    OPERATING,
    MOVING_OUT,
    DELETING,
    UNAVAILABLE,
    ABANDONED;

    /** True while a task is changing the cluster. */
    public boolean isOperation() {
        // Lists only the resting states, so any new constant counts as an operation unless added
        // here.
        return this != RUNNING && this != STOPPED && this != UNAVAILABLE && this != ABANDONED;
    }

    /** True when the cluster cannot be reached for work: not yet made, going away, stopped or down. */
    public boolean isUnavailable() {
        // CREATING, TAKING_OVER, MOVING_OUT and DELETING are both operations and unavailable;
        // UNAVAILABLE and ABANDONED are only unavailable.
        return this == CREATING || this == TAKING_OVER || this == STOPPED || this == MOVING_OUT || this == DELETING
                || this == UNAVAILABLE || this == ABANDONED;
    }
}
