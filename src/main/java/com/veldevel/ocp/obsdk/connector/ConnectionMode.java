package com.veldevel.ocp.obsdk.connector;

/** How the client reaches a cluster. */
public enum ConnectionMode {
    DIRECT,
    PROXY
}
