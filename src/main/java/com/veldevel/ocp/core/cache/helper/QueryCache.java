package com.veldevel.ocp.core.cache.helper;

/** A cache of query results that the cache schedule reloads from its source every few minutes. */
public interface QueryCache {

    /**
     * Replaces the cached results with a fresh load from the source.
     */
    void initCache();
}
