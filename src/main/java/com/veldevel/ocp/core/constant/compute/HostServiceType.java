package com.veldevel.ocp.core.constant.compute;

/**
 * The services the program deploys on hosts.
 */
public enum HostServiceType {
    OB_SERVER,
    OB_PROXY,
    BINLOG
}
