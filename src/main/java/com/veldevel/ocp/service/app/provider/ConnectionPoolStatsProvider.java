package com.veldevel.ocp.service.app.provider;

import com.veldevel.ocp.service.app.model.ConnectionPoolStats;

/** Reports the state of the server's three connection pools. */
public interface ConnectionPoolStatsProvider {

    /**
     * The three getters fill metadb, monitordb and configServer of ConnectionPoolStatsRes.
     */
    ConnectionPoolStats getMetadbStats();

    ConnectionPoolStats getMonitordbStats();

    ConnectionPoolStats getConfigServerStats();
}
