package com.veldevel.ocp.service.app.model;

import lombok.Builder;
import lombok.Data;

/** Sizing and live counters of one JDBC connection pool. */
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
