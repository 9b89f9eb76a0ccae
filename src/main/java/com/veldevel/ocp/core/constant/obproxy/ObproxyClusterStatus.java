package com.veldevel.ocp.core.constant.obproxy;

/**
 * The state of a proxy cluster.
 */
public enum ObproxyClusterStatus {
    CREATING,
    RUNNING,
    UNAVAILABLE
}
