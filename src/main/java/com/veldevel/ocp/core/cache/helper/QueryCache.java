package com.veldevel.ocp.core.cache.helper;

/** A cache of query results that the cache schedule reloads from its source every few minutes. */
public interface QueryCache {

    /** Loads the cache anew from its source. */
    void initCache();
}
