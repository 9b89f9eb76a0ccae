/*
 * Checks that the bean qualified monitorDataSource connects to a database named ocp_monitor, and
 * that ConnectionPoolStatsProvider reports the metadb, monitordb and config-server pools under
 * those names, each with at least one connection.
 */
package com.veldevel.ocp.server.platform;

import com.veldevel.ocp.server.OcpTestBase;
import com.veldevel.ocp.service.app.model.ConnectionPoolStats;
import com.veldevel.ocp.service.app.provider.ConnectionPoolStatsProvider;

import java.util.List;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.assertj.core.api.Assertions.assertThat;

class DataSourcesTest extends OcpTestBase {

    @Autowired
    @Qualifier("monitorDataSource")
    private DataSource monitorDataSource;

    @Autowired
    private ConnectionPoolStatsProvider connectionPoolStatsProvider;

    @Test
    void monitordbIsSecondDatabaseAndThreePoolsAreReported() {
        // DATABASE() returns the schema the connection is using, so this shows which database the
        // monitor pool points at.
        String database = new JdbcTemplate(monitorDataSource).queryForObject("SELECT DATABASE()", String.class);
        assertThat(database).isEqualTo("ocp_monitor");
        // List.of keeps the getter order, so containsExactly proves each getter returns its own
        // pool, not merely that the three names exist somewhere.
        List<ConnectionPoolStats> stats = List.of(connectionPoolStatsProvider.getMetadbStats(),
                connectionPoolStatsProvider.getMonitordbStats(), connectionPoolStatsProvider.getConfigServerStats());
        assertThat(stats).extracting(ConnectionPoolStats::getPoolName)
                .containsExactly("metadb-pool", "monitordb-pool", "config-server-pool");
        // isPositive fails on zero, so each pool must already hold connections by the time the
        // test runs.
        assertThat(stats).allSatisfy(s -> assertThat(s.getTotalConnections()).isPositive());
    }
}
