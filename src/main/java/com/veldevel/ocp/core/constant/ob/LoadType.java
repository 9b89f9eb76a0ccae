package com.veldevel.ocp.core.constant.ob;

/** The kind of work a cluster is tuned for; each has its own set of parameter values. */
public enum LoadType {
    HTAP,
    OLTP,
    OLAP,
    KV
}
