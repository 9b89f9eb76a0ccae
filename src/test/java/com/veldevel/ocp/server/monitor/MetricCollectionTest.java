package com.veldevel.ocp.server.monitor;

import com.veldevel.ocp.monitor.collect.MetricCollector;
import com.veldevel.ocp.monitor.collect.MetricStore;
import com.veldevel.ocp.server.cluster.ClusterTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Collection from the stand-in agents and observers. */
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
}
