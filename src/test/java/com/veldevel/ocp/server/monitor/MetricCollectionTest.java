package com.veldevel.ocp.server.monitor;

import com.veldevel.ocp.monitor.collect.MetricCollector;
import com.veldevel.ocp.monitor.collect.MetricExpression;
import com.veldevel.ocp.monitor.collect.MetricStore;
import com.veldevel.ocp.server.cluster.ClusterTestBase;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Collection from the stand-in agents and observers, and the metric expressions the monitoring reads. */
class MetricCollectionTest extends ClusterTestBase {

    private static final String HOST = "127.0.28.1";

    @Autowired
    private MetricCollector collector;
    @Autowired
    private MetricStore store;

    @Test
    void agentsSamplesAreCollected() throws Exception {
        takeOver("mon28", 28);
        collector.collect();
        collector.collect();
        Double memory = store.evaluate("(host_memory_total_bytes - host_memory_available_bytes) "
                + "/ host_memory_total_bytes * 100", Map.of("host_ip", HOST));
        assertTrue(memory > 0 && memory < 100, String.valueOf(memory));
        assertNotNull(store.evaluate("rate(host_cpu_seconds_total{mode=\"busy\"})", Map.of("host_ip", HOST)));
        assertNotNull(store.evaluate("ob_server_sessions", Map.of("cluster", "mon28", "svr_ip", HOST)));
        assertTrue(store.evaluate("ob_sql_total", Map.of("cluster", "mon28", "tenant", "sys")) > 0);
    }

    @Test
    void expressionsSumMatchingLabelSetsAndRateCounters() {
        OffsetDateTime now = OffsetDateTime.now();
        Map<String, List<MetricExpression.Sample>> data = Map.of("s", List.of(
                new MetricExpression.Sample(Map.of("t", "a"), 30, now),
                new MetricExpression.Sample(Map.of("t", "b"), 5, now),
                new MetricExpression.Sample(Map.of("t", "a"), 10, now.minusSeconds(10))));
        assertEquals(35, MetricExpression.evaluate("s", data::get, Map.of()));
        assertEquals(2, MetricExpression.evaluate("rate(s{t=\"a\"})", data::get, Map.of()));
        assertEquals(12.5, MetricExpression.evaluate("(s - 5) / 2", data::get, Map.of("t", "a")));
        assertNull(MetricExpression.evaluate("s / 0", data::get, Map.of()));
        assertNull(MetricExpression.evaluate("rate(s)", data::get, Map.of("t", "b")));
        assertThrows(IllegalArgumentException.class, () -> MetricExpression.seriesOf("s +"));
        assertEquals(List.of("s", "u"), List.copyOf(MetricExpression.seriesOf("s{t=\"a\"} * rate(u)")));
    }
}
