package com.veldevel.ocp.core.metadb.repo.monitor;

/** Items the platform ships (SYSTEM) and those users add (CUSTOM); only CUSTOM ones may be changed. */
public enum MonitorItemType {
    /**
     * Stored by name in collect items, metrics and visualizations.
     */
    SYSTEM,
    CUSTOM
}
