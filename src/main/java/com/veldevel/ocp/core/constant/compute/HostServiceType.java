package com.veldevel.ocp.core.constant.compute;

/**
 * Services a host can run: OB_SERVER, OB_PROXY or BINLOG.
 */
public enum HostServiceType {
    OB_SERVER,
    OB_PROXY,
    BINLOG
}
