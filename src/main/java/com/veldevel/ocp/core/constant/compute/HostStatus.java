/*
 * Life-cycle states of a compute host.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostStatus {
    INSTALLING,
    AVAILABLE,
    ONLINE,
    OFFLINE,
    STOPPED,
    DELETING
}
