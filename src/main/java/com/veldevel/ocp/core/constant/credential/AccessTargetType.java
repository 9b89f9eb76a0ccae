package com.veldevel.ocp.core.constant.credential;

/** What a stored credential signs in to. */
public enum AccessTargetType {
    HOST,
    AGENT,
    OB,
    KEYSTORE
}
