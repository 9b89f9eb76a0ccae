/*
 * Hands out JdbcTemplates whose connections come from one shared Hikari pool per peer metadb
 * setting. The pool is created at the first connection request, and cleanUp closes it once it is
 * idle.
 */
package com.veldevel.ocp.core.mc.connection;

import com.veldevel.ocp.core.config.OcpClusterProperty.Peer;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/** JDBC to the peer platforms' metadbs (multi-cluster mode): a pool per peer setting, made on first use. */
public final class OcpMetadbConnectors {

    /**
     * Keyed by Peer; lookups and removals hold the map's lock, so cleanUp cannot remove a pool
     * between its lookup and its getConnection call.
     */
    private static final Map<Peer, HikariDataSource> POOLS = new ConcurrentHashMap<>();

    private OcpMetadbConnectors() {}

    public static JdbcTemplate getJdbcTemplate(Peer peer) {
        // Each call makes a new template, but its connections come from the shared pool.
        return new JdbcTemplate(new DelegatingDataSource() {
            @Override
            public Connection getConnection() throws SQLException {
                synchronized (POOLS) {
                    return POOLS.computeIfAbsent(peer, p -> DataSourceBuilder.create().type(HikariDataSource.class)
                            .url(p.getJdbcUrl()).username(p.getUsername()).password(p.getPassword()).build())
                            .getConnection();
                }
            }
        });
    }

    /** Closes the pools without a connection in use; the next use makes a new one. */
    public static void cleanUp() {
        List<HikariDataSource> pools = new ArrayList<>();
        synchronized (POOLS) {
            // A pool not yet started has no MXBean and is kept; each removed pool is collected by
            // pools.add, which returns true.
            POOLS.values().removeIf(pool -> pool.getHikariPoolMXBean() != null
                    && pool.getHikariPoolMXBean().getActiveConnections() == 0 && pools.add(pool));
        }
        // Pools are closed outside the lock, so closing does not hold up callers asking for
        // connections.
        pools.forEach(HikariDataSource::close);
    }
}
