package com.veldevel.ocp.core.metadb.repo.monitor;

/** Whose values a monitor item holds: hosts, database clusters or proxies. */
public enum MonitorItemDimension {
    HOST,
    OB,
    OBPROXY
}
