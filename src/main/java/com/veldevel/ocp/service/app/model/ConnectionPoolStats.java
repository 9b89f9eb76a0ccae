/*
 * Builder-made snapshot of one connection pool: its idle minimum and maximum size, its active,
 * idle and total connections, and the threads waiting for a connection.
 */
package com.veldevel.ocp.service.app.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ConnectionPoolStats {

    private String poolName;

    private int minimumIdle;

    private int maximumPoolSize;

    private int activeConnections;

    private int idleConnections;

    private int totalConnections;

    private int threadsAwaitingConnection;
}
