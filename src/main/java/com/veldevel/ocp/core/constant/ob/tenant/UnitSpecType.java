package com.veldevel.ocp.core.constant.ob.tenant;

/** The replicas whose units a unit spec sizes: full ones, or log-only ones. */
public enum UnitSpecType {
    FULL,
    LOG_ONLY
}
