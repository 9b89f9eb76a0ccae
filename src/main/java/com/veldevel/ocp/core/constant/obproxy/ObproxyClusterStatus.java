/*
 * Life-cycle states of a proxy cluster.
 */
package com.veldevel.ocp.core.constant.obproxy;

public enum ObproxyClusterStatus {
    CREATING,
    RUNNING,
    UNAVAILABLE
}
