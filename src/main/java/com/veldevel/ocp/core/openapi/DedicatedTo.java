package com.veldevel.ocp.core.openapi;

/**
 * The clients an API can be dedicated to.
 */
public enum DedicatedTo {
    FRONTEND,
    OBCLOUD
}
