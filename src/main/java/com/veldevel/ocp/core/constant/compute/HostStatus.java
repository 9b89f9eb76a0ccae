package com.veldevel.ocp.core.constant.compute;

/** Life cycle of a managed host. */
public enum HostStatus {
    INSTALLING,
    AVAILABLE,
    ONLINE,
    OFFLINE,
    STOPPED,
    DELETING
}
