/*
 * Selects which of the two databases a cleaning definition deletes from.
 */
package com.veldevel.ocp.service.dataclean;

public enum DataSourceType {
    METADB,
    MONITOR
}
