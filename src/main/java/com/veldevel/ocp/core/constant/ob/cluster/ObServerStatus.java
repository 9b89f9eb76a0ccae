/*
 * Life-cycle states of one server within a cluster.
 */
package com.veldevel.ocp.core.constant.ob.cluster;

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
