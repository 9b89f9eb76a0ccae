package com.veldevel.ocp.obsdk.connector;

/**
 * How the client reaches a cluster: straight to its servers, or through a proxy in front of them.
 */
public enum ConnectionMode {
    DIRECT,
    PROXY
}
