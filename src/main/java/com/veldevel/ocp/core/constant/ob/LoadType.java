/*
 * Workload profile: HTAP, OLTP, OLAP or KV.
 */
package com.veldevel.ocp.core.constant.ob;

public enum LoadType {
    HTAP,
    OLTP,
    OLAP,
    KV
}
