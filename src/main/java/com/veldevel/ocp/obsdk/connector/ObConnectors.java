/*
 * Keeps one Hikari connection pool per distinct ConnectProperties in a static map and makes each
 * pool lazily on first request. getDataSource first passes the properties through a replaceable
 * resolver, so the resolved properties, not the caller's, key the pool. createPool turns them into
 * a MariaDB sequential-failover URL, optionally routed through SocksSocketFactory, and a small
 * pool that opens no connection until one is borrowed. cleanUp closes and drops pools with no
 * active connection, and a later getDataSource for the same properties then makes a fresh pool.
 */
package com.veldevel.ocp.obsdk.connector;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/** JDBC connections to the managed clusters, over the MySQL protocol with the MariaDB driver. */
@Slf4j
public final class ObConnectors {

    private static final Map<ConnectProperties, HikariDataSource> POOLS = new ConcurrentHashMap<>();

    /**
     * Volatile so a resolver set on one thread is seen by later getDataSource calls on other
     * threads; identity by default, so properties are used as given.
     */
    private static volatile Function<ConnectProperties, ConnectProperties> crossNetworkResolver = Function.identity();

    private ObConnectors() {}

    /**
     * Affects later calls only; pools already made stay under their old keys. The resolver must
     * not be null, or getDataSource fails when it calls apply.
     */
    public static void setCrossNetworkResolver(Function<ConnectProperties, ConnectProperties> resolver) {
        crossNetworkResolver = resolver;
    }

    /**
     * ConcurrentHashMap runs createPool atomically per key, so racing callers with equal resolved
     * properties get the same single pool.
     */
    public static DataSource getDataSource(ConnectProperties properties) {
        return POOLS.computeIfAbsent(crossNetworkResolver.apply(properties), ObConnectors::createPool);
    }

    /** The started pools to the managed clusters. */
    public static List<HikariDataSource> getPools() {
        // Drops any pool whose MXBean Hikari reports as null; Stream.toList returns an
        // unmodifiable snapshot, not a live view of the map.
        return POOLS.values().stream().filter(pool -> pool.getHikariPoolMXBean() != null).toList();
    }

    /** Closes the pools without a connection in use; the next use makes a new one. */
    public static void cleanUp() {
        // Collects the removed pools so they are closed only after leaving the map, and
        // getDataSource can no longer find them there.
        List<HikariDataSource> pools = new ArrayList<>();
        // pools.add is last in the && chain, so it runs, and returns true, only for a pool with a
        // bean and zero active connections, and exactly those pools are removed. Idle connections
        // do not count: a pool with two idle and none active is closed, one with one active is
        // kept.
        POOLS.values().removeIf(pool -> pool.getHikariPoolMXBean() != null
                && pool.getHikariPoolMXBean().getActiveConnections() == 0 && pools.add(pool));
        // close shuts each pool down along with its idle connections.
        pools.forEach(HikariDataSource::close);
        log.info("closed {} connection pools to the managed clusters", pools.size());
    }

    private static HikariDataSource createPool(ConnectProperties properties) {
        // The primary address is always first; a null address or port goes into the list as the
        // text null.
        StringBuilder hosts = new StringBuilder(properties.getAddress() + ":" + properties.getPort());
        if (properties.getObsAddrList() != null) {
            // Extra servers follow after commas in list order, and in sequential mode the driver
            // tries hosts in that order.
            properties.getObsAddrList().forEach(addr -> hosts.append(',').append(addr.getAddress()).append(':')
                    .append(addr.getPort()));
        }
        // A null database leaves an empty path, so there is no default schema; both timeouts are
        // in milliseconds, three seconds to connect and sixty for a socket read.
        StringBuilder url = new StringBuilder("jdbc:mariadb:sequential://").append(hosts).append('/')
                .append(properties.getDatabase() == null ? "" : properties.getDatabase())
                .append("?connectTimeout=3000&socketTimeout=60000");
        // The driver loads SocksSocketFactory by class name; socksProxyHost and socksProxyPort are
        // not driver options, so they reach the factory through the configuration's non-mapped
        // options.
        if (properties.getProxy() != null) {
            url.append("&socketFactory=").append(SocksSocketFactory.class.getName()).append("&socksProxyHost=")
                    .append(properties.getProxy().getHost()).append("&socksProxyPort=")
                    .append(properties.getProxy().getPort());
        }
        HikariConfig config = new HikariConfig();
        // Includes the full user name and host list but not the password, e.g. user root, tenant
        // sys, cluster c1 on h1:2881 gives obsdk-root@sys#c1@h1:2881.
        config.setPoolName("obsdk-" + properties.getFullUsername() + "@" + hosts);
        config.setJdbcUrl(url.toString());
        config.setUsername(properties.getFullUsername());
        // A null password is sent as an empty string.
        config.setPassword(properties.getPassword() == null ? "" : properties.getPassword());
        // At most four connections per pool, and with minimumIdle 0 every idle connection retires
        // after sixty seconds, so an unused pool drains to none.
        config.setMaximumPoolSize(4);
        config.setMinimumIdle(0);
        config.setIdleTimeout(60_000);
        // A borrow waits at most three seconds for a connection before Hikari throws.
        config.setConnectionTimeout(3_000);
        // A negative value skips the initial connection attempt, so making a pool neither blocks
        // nor fails on an unreachable server; errors appear on the first borrow.
        config.setInitializationFailTimeout(-1);
        return new HikariDataSource(config);
    }
}
