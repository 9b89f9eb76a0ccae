/*
 * Reports live pool figures for the meta, monitor and config server data sources. Each getter
 * casts its injected bean to HikariDataSource, which holds for the three beans built in the
 * datasource configurations, and passes it to buildStats. That method combines the configured
 * limits of the data source with the current counts of its pool MX bean.
 */
package com.veldevel.ocp.server.common.config.datasource;

import com.veldevel.ocp.service.app.model.ConnectionPoolStats;
import com.veldevel.ocp.service.app.provider.ConnectionPoolStatsProvider;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ConnectionPoolStatsProviderImpl implements ConnectionPoolStatsProvider {

    @Autowired
    @Qualifier("metaDataSource")
    private DataSource metaDataSource;
    @Autowired
    @Qualifier("monitorDataSource")
    private DataSource monitorDataSource;
    @Autowired
    @Qualifier("configServerDataSource")
    private DataSource configServerDataSource;

    @Override
    public ConnectionPoolStats getMetadbStats() {
        return buildStats((HikariDataSource) metaDataSource);
    }

    @Override
    public ConnectionPoolStats getMonitordbStats() {
        return buildStats((HikariDataSource) monitorDataSource);
    }

    @Override
    public ConnectionPoolStats getConfigServerStats() {
        return buildStats((HikariDataSource) configServerDataSource);
    }

    /**
     * Configured sizes come from the data source settings, while active, idle, total and waiting
     * counts are read from the pool at the moment of the call, so successive calls can differ. The
     * MX bean is taken from the data source object itself, not looked up through JMX, so the
     * disabled MBean registration in the config helpers does not affect it.
     */
    public static ConnectionPoolStats buildStats(HikariDataSource dataSource) {
        HikariPoolMXBean pool = dataSource.getHikariPoolMXBean();
        return ConnectionPoolStats.builder()
                .poolName(dataSource.getPoolName())
                .minimumIdle(dataSource.getMinimumIdle())
                .maximumPoolSize(dataSource.getMaximumPoolSize())
                .activeConnections(pool.getActiveConnections())
                .idleConnections(pool.getIdleConnections())
                .totalConnections(pool.getTotalConnections())
                .threadsAwaitingConnection(pool.getThreadsAwaitingConnection())
                .build();
    }
}
