package com.veldevel.ocp.core.metadb.repo.monitor;

/** A GAUGE is read as it is; a COUNTER only grows, so its rate is what metrics use. */
public enum CollectItemFeature {
    /**
     * Stored by name in monitor_collect_item, so renaming a constant breaks old rows.
     */
    GAUGE,
    COUNTER
}
