/*
 * Samples this server's Micrometer gauges on a timer, stores them in MetricStore, and reads them
 * back for the self-monitor view. collect runs after each interval and returns at once unless the
 * metadb property is true. It saves memory, CPU and per-pool connection values labelled with the
 * local server id, and selfMonitorInfo evaluates the same three series under that label.
 * getPlatformMonitorInfo adds server facts, the PLATFORM NORMAL metric items evaluated for this
 * server, and a probe of two named data sources.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.monitor.collect.MetricStore;
import com.zaxxer.hikari.HikariDataSource;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/** Saves this server's own meters (Micrometer) as series labelled with its address. */
@Service
@RequiredArgsConstructor
public class OcpSelfMonitorServiceImpl implements OcpSelfMonitorService {

    private static final String ENABLED = "ocp.monitor.self.enabled";
    /**
     * These names must match those collect saves, since selfMonitorInfo reads them back.
     */
    private static final List<String> SERIES = List.of("ocp_jvm_memory_used_bytes", "ocp_process_cpu_usage",
            "ocp_db_connections_active");

    private final PropertyService propertyService;
    private final MeterRegistry meterRegistry;
    private final MetricStore metricStore;
    private final MonitorMetricItemRepository metricItemRepository;
    private final LocalServer localServer;
    /**
     * Spring fills this with the DataSource beans keyed by bean name; getPlatformMonitorInfo looks
     * up metaDataSource and monitorDataSource.
     */
    private final Map<String, DataSource> dataSources;
    /**
     * Reads the same property and default as the schedule, so the reported interval matches the
     * timer.
     */
    @Value("${ocp.monitor.self.interval.seconds:15}")
    private long intervalSeconds;

    @Override
    public Map<String, Object> selfMonitorInfo() {
        Map<String, Double> latest = new LinkedHashMap<>();
        SERIES.forEach(series -> latest.put(series, metricStore.evaluate(series, filter())));
        return Map.of("enabled", enabled(), "interval", intervalSeconds, "series", latest);
    }

    @Override
    public void switchSelfMonitor(Boolean switchEnable) {
        // The property row must already exist, or orElseThrow throws NoSuchElementException; a
        // null switch is stored as false.
        propertyService.innerUpdateAndRefreshRunningProperty(propertyService.safeGetByKey(ENABLED).orElseThrow()
                .getId(), String.valueOf(Boolean.TRUE.equals(switchEnable)));
    }

    @Override
    public Map<String, Object> getPlatformMonitorInfo() {
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("address", localServer.getId());
        // Comes from the jar manifest and is null outside a packaged jar; the LinkedHashMap
        // accepts that null where Map.of would not.
        server.put("version", getClass().getPackage().getImplementationVersion());
        server.put("startTime", Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime()));
        Map<String, Double> metrics = new LinkedHashMap<>();
        for (MonitorMetricItemEntity item : metricItemRepository.findByScopeInAndMetricType(
                List.of(MetricScope.PLATFORM), MetricType.NORMAL)) {
            metrics.put(item.getMetric(), metricStore.evaluate(item.getExpr(), filter()));
        }
        return Map.of("server", server, "metadb", database(dataSources.get("metaDataSource")), "monitordb",
                database(dataSources.get("monitorDataSource")), "metrics", metrics);
    }

    /** While switched on, saves the current values of this server's meters. */
    @Scheduled(initialDelayString = "${ocp.monitor.self.interval.seconds:15}",
            fixedDelayString = "${ocp.monitor.self.interval.seconds:15}", timeUnit = TimeUnit.SECONDS)
    public void collect() {
        if (!enabled()) {
            return;
        }
        OffsetDateTime now = OffsetDateTime.now();
        // All jvm.memory.used gauges are summed into one value; with none registered the sum is 0.
        save("ocp_jvm_memory_used_bytes", filter(), meterRegistry.find("jvm.memory.used").gauges().stream()
                .mapToDouble(Gauge::value).sum(), now);
        Gauge cpu = meterRegistry.find("process.cpu.usage").gauge();
        // A missing CPU gauge gives NaN, which save then skips.
        save("ocp_process_cpu_usage", filter(), cpu == null ? Double.NaN : cpu.value(), now);
        for (Gauge pool : meterRegistry.find("hikaricp.connections.active").gauges()) {
            // A mutable copy is needed because filter returns an immutable map; each pool gets its
            // own labels with its pool tag.
            Map<String, String> labels = new HashMap<>(filter());
            labels.put("pool", pool.getId().getTag("pool"));
            save("ocp_db_connections_active", labels, pool.value(), now);
        }
    }

    private boolean enabled() {
        // parseBoolean gives false for null or any text other than true in any case.
        return Boolean.parseBoolean(propertyService.nullSafeGetProperty(ENABLED));
    }

    private Map<String, String> filter() {
        return Map.of("server", localServer.getId());
    }

    private void save(String series, Map<String, String> labels, double value, OffsetDateTime now) {
        // NaN and infinite values are not stored.
        if (Double.isFinite(value)) {
            metricStore.save(null, series, labels, value, now);
        }
    }

    /** The pool's JDBC URL (a password in it masked) and whether it gives a valid connection. */
    private static Map<String, Object> database(DataSource dataSource) {
        boolean available;
        try (Connection connection = dataSource.getConnection()) {
            // isValid waits at most 2 seconds; failing to get a connection counts as unavailable,
            // and try-with-resources closes the connection.
            available = connection.isValid(2);
        } catch (SQLException e) {
            available = false;
        }
        // The cast needs a Hikari pool. The case-insensitive pattern keeps password= and masks up
        // to the next & or ;, so ?user=u&password=p&ssl=1 becomes ?user=u&password=***&ssl=1.
        return Map.of("url", String.valueOf(((HikariDataSource) dataSource).getJdbcUrl())
                .replaceAll("(?i)(password=)[^&;]*", "$1***"), "available", available);
    }
}
