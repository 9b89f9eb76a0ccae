/*
 * Running states of one proxy server.
 */
package com.veldevel.ocp.core.constant.obproxy;

public enum ObproxyServerStatus {
    RUNNING,
    STOPPED,
    UNAVAILABLE
}
