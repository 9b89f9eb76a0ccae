package com.veldevel.ocp.core.constant.obproxy;

/**
 * The state of a proxy server.
 */
public enum ObproxyServerStatus {
    RUNNING,
    STOPPED,
    UNAVAILABLE
}
