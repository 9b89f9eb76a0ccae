/*
 * Targets a credential can access: HOST, AGENT, OB, KEYSTORE.
 */
package com.veldevel.ocp.core.constant.credential;

public enum AccessTargetType {
    HOST,
    AGENT,
    OB,
    KEYSTORE
}
