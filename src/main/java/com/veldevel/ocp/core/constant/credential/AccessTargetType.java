package com.veldevel.ocp.core.constant.credential;

/**
 * What a stored credential signs in to: a host by SSH, a host's agent over HTTP, a database (OB) by
 * JDBC, or a tenant's keystore.
 */
public enum AccessTargetType {
    HOST,
    AGENT,
    OB,
    KEYSTORE
}
