package com.veldevel.ocp.core.constant.ob.cluster;

/** The cluster's distribution, told apart by its version comment (a community build says "_CE"). */
public enum ObEdition {
    COMMUNITY,
    ENTERPRISE
}
