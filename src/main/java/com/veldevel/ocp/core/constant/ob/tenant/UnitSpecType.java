/*
 * Unit spec types: FULL or LOG_ONLY.
 */
package com.veldevel.ocp.core.constant.ob.tenant;

public enum UnitSpecType {
    FULL,
    LOG_ONLY
}
