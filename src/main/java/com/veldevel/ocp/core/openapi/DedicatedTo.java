/*
 * The kinds of client an API can be marked as dedicated to.
 */
package com.veldevel.ocp.core.openapi;

public enum DedicatedTo {
    FRONTEND,
    OBCLOUD
}
