/*
 * What a host is: physical machine, virtual machine or container.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostKind {
    DEDICATED_PHYSICAL_MACHINE,
    PHYSICAL_MACHINE,
    VIRTUAL_MACHINE,
    CONTAINER
}
