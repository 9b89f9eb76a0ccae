package com.veldevel.ocp.core.constant.compute;

/**
 * What kind of machine a host is.
 */
public enum HostKind {
    DEDICATED_PHYSICAL_MACHINE,
    PHYSICAL_MACHINE,
    VIRTUAL_MACHINE,
    CONTAINER
}
