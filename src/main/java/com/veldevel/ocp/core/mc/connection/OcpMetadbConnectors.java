package com.veldevel.ocp.core.mc.connection;

import com.veldevel.ocp.core.config.OcpClusterProperty.Peer;
import com.zaxxer.hikari.HikariDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * JDBC to the peer platforms' metadbs in multi-cluster mode: one small pool per peer setting, made on first use.
 */
public final class OcpMetadbConnectors {

    private static final Map<Peer, HikariDataSource> POOLS = new ConcurrentHashMap<>();

    private OcpMetadbConnectors() {}

    public static JdbcTemplate getJdbcTemplate(Peer peer) {
        return new JdbcTemplate(POOLS.computeIfAbsent(peer, p -> {
            HikariDataSource pool = new HikariDataSource();
            pool.setPoolName("peer-metadb-" + p.getId());
            pool.setJdbcUrl(p.getJdbcUrl());
            pool.setUsername(p.getUsername());
            pool.setPassword(p.getPassword());
            pool.setMaximumPoolSize(4);
            pool.setMinimumIdle(0);
            return pool;
        }));
    }

    /** Closes every pool; the next use makes a new one. */
    public static void cleanUp() {
        List<HikariDataSource> pools = new ArrayList<>(POOLS.values());
        POOLS.clear();
        pools.forEach(HikariDataSource::close);
    }
}
