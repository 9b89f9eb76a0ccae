/*
 * Scopes stored by name in MonitorMetricItemEntity.scope and filtered as a set by
 * MonitorMetricItemRepository.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

public enum MetricScope {
    HOST,
    CLUSTER,
    SERVER,
    TENANT,
    UNIT,
    PLATFORM
}
