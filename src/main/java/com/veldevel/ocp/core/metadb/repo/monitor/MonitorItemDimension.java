/*
 * Dimensions stored by name in both the collect item and metric item entities.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

public enum MonitorItemDimension {
    HOST,
    OB,
    OBPROXY
}
