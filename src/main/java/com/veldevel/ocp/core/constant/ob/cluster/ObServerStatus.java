package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * State of a server of a managed cluster as the platform records it.
 */
public enum ObServerStatus {
    CREATING,
    RUNNING,
    STARTING,
    STOPPING,
    STOPPED,
    RESTARTING,
    UPGRADING,
    DELETING,
    UNAVAILABLE
}
