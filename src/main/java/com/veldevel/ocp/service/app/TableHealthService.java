/*
 * Keeps one cached check per database name in a concurrent map, filled on the first request or on
 * a forced refresh by querying that database's base tables. The merged methods first run the local
 * check with the caller's refresh flag. They then ask all for one cached result per active server
 * and return the one with the latest check time.
 */
package com.veldevel.ocp.service.app;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.service.app.model.TableHealthCheckResult;
import com.veldevel.ocp.service.app.model.TableHealthCheckResult.TableHealth;

import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The table health of the metadb and monitordb, checked from their information schema and kept until a forced
 * refresh; the merged forms keep the newest check of the active servers.
 */
@Service
public class TableHealthService {

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;
    @Autowired
    private LocalServer localServer;
    @Autowired
    private AppStatsService appStatsService;
    /**
     * Keyed by "metadb" or "monitordb"; entries are replaced but never removed.
     */
    private final Map<String, TableHealthCheckResult> checks = new ConcurrentHashMap<>();

    public TableHealthCheckResult getMetadbHealthLocal(boolean forceRefresh) {
        return local("metadb", metaJdbcTemplate, forceRefresh);
    }

    public TableHealthCheckResult getMetadbHealth(boolean forceRefresh) {
        // Refreshing here first means newest reads the just-updated entry, since its supplier
        // never forces a refresh.
        getMetadbHealthLocal(forceRefresh);
        return newest(() -> getMetadbHealthLocal(false));
    }

    public TableHealthCheckResult getMonitordbHealthLocal(boolean forceRefresh) {
        return local("monitordb", monitorJdbcTemplate, forceRefresh);
    }

    public TableHealthCheckResult getMonitordbHealth(boolean forceRefresh) {
        getMonitordbHealthLocal(forceRefresh);
        return newest(() -> getMonitordbHealthLocal(false));
    }

    private TableHealthCheckResult newest(Supplier<TableHealthCheckResult> cached) {
        // orElseThrow throws NoSuchElementException when there is no active server, because all
        // then returns an empty list.
        return appStatsService.all(cached).stream().max(Comparator.comparing(TableHealthCheckResult::getCheckTime))
                .orElseThrow();
    }

    private TableHealthCheckResult local(String database, JdbcTemplate jdbcTemplate, boolean forceRefresh) {
        if (forceRefresh || !checks.containsKey(database)) {
            // Covers only the base tables of the connection's current schema, sorted by name.
            // BeanPropertyRowMapper fills TableHealth by matching column names such as DATA_FREE
            // to properties such as dataFree.
            List<TableHealth> tables = jdbcTemplate.query("SELECT TABLE_NAME, TABLE_ROWS, DATA_LENGTH, INDEX_LENGTH, "
                    + "DATA_FREE FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_TYPE = "
                    + "'BASE TABLE' ORDER BY TABLE_NAME", new BeanPropertyRowMapper<>(TableHealth.class));
            // A table is healthy while its free space is at most its data plus index size. For
            // example, dataFree 300 against dataLength 200 and indexLength 50 gives 300 > 250, so
            // the table is unhealthy. The boxed values are unboxed here, so a null column throws.
            tables.forEach(t -> t.setHealthy(t.getDataFree() <= t.getDataLength() + t.getIndexLength()));
            // unhealthyCount counts the tables marked false above, while the stored list keeps
            // every table, healthy ones included.
            checks.put(database, new TableHealthCheckResult(localServer.getId(), database, OffsetDateTime.now(),
                    tables.stream().filter(t -> !t.isHealthy()).count(), tables));
        }
        return checks.get(database);
    }
}
