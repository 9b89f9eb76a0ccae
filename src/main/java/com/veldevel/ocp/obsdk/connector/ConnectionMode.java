/*
 * Whether a connection goes straight to a server or through a proxy.
 */
package com.veldevel.ocp.obsdk.connector;

public enum ConnectionMode {
    DIRECT,
    PROXY
}
