package com.veldevel.ocp.core.metadb.repo.monitor;

/** How a metric item's expression was made: from a template of its collect item, or written by hand. */
public enum MetricItemExprMode {
    TEMPLATE,
    CUSTOM
}
