package com.veldevel.ocp.server.monitor;

import com.veldevel.ocp.monitor.OcpSelfMonitorServiceImpl;
import com.veldevel.ocp.server.OcpTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.greaterThan;

/** Self-monitoring switched on, one collection, the values shown. */
class PlatformMonitorControllerTest extends OcpTestBase {

    @Autowired
    private OcpSelfMonitorServiceImpl selfMonitor;

    @Test
    void selfMonitoringSavesThePlatformsOwnMetrics() throws Exception {
        call(put("/api/v2/monitor/self/switch").param("switchEnable", "true"))
                .andExpect(data("switchEnable", true));
        // Collects once directly instead of waiting for the schedule, so the series already has a
        // value.
        selfMonitor.collect();
        // The self info and the platform info name the same value differently: with and without
        // "_bytes".
        call(get("/api/v2/monitor/self/info")).andExpect(data("enabled", true))
                .andExpect(data("series.ocp_jvm_memory_used_bytes", greaterThan(0.0)));
        call(get("/api/v2/platform/monitor/info")).andExpect(data("metadb.available", true))
                .andExpect(jsonPath("$.data.monitordb.url").isString())
                .andExpect(data("metrics.ocp_jvm_memory_used", greaterThan(0.0)));
        // Switching off is reported back as disabled.
        call(put("/api/v2/monitor/self/switch").param("switchEnable", "false"));
        call(get("/api/v2/monitor/self/info")).andExpect(data("enabled", false));
    }
}
