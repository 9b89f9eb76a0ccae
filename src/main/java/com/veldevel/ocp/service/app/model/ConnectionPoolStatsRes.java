package com.veldevel.ocp.service.app.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A server's pools of connections to its own databases. */
@Data
@AllArgsConstructor
public class ConnectionPoolStatsRes {

    /**
     * In the "all" forms every element carries this server's id.
     */
    private String serverId;
    private ConnectionPoolStats metadb;
    private ConnectionPoolStats monitordb;
    private ConnectionPoolStats configServer;
}
