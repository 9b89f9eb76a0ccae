package com.veldevel.ocp.service.dataclean;

/** The database that holds a table to clean. */
public enum DataSourceType {
    METADB,
    MONITOR
}
