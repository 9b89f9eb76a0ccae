/*
 * Expression modes stored by name in MonitorMetricItemEntity.exprMode.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

public enum MetricItemExprMode {
    TEMPLATE,
    CUSTOM
}
