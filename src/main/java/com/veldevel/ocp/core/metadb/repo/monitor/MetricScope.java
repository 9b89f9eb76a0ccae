package com.veldevel.ocp.core.metadb.repo.monitor;

/** What a metric describes: a host, a cluster, one of its servers or tenants, a unit, or the platform itself. */
public enum MetricScope {
    HOST,
    CLUSTER,
    SERVER,
    TENANT,
    UNIT,
    PLATFORM
}
