/*
 * Exercises the actuator endpoints under /api/v2/actuator through MockMvc: the Prometheus and
 * metrics reads and a refresh, all sent through the base class call helper, plus a refresh sent
 * with no session at all.
 */
package com.veldevel.ocp.server.platform;

import com.veldevel.ocp.server.OcpTestBase;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

class ActuatorControllerTest extends OcpTestBase {

    @Test
    void prometheusAndMetricsForSignedInUser() throws Exception {
        // The Prometheus text must hold a HikariCP gauge tagged with the monitordb-pool name, so
        // that pool has to be registered with the meter registry.
        call(get("/api/v2/actuator/prometheus")).andExpect(OK)
                .andExpect(content().string(containsString("hikaricp_connections{pool=\"monitordb-pool\"}")));
        call(get("/api/v2/actuator/metrics")).andExpect(OK)
                .andExpect(jsonPath("$.names", hasItem("jvm.memory.used")));
        // The tag parameter area:heap narrows jvm.memory.used to heap memory; only the first
        // measurement is checked, and only for being a number.
        call(get("/api/v2/actuator/metrics/jvm.memory.used").param("tag", "area:heap"))
                .andExpect(OK).andExpect(jsonPath("$.name").value("jvm.memory.used"))
                .andExpect(jsonPath("$.measurements[0].value").isNumber());
    }

    @Test
    void refreshAsAdmin() throws Exception {
        // Refresh must answer with a JSON array; its entries are not checked.
        call(post("/api/v2/actuator/refresh")).andExpect(OK).andExpect(jsonPath("$").isArray());
    }

    @Test
    void refreshWithoutSignInIsRefused() throws Exception {
        // Goes through mvc.perform rather than call, so the request carries no session; any 4xx
        // status passes.
        mvc.perform(post("/api/v2/actuator/refresh")).andExpect(status().is4xxClientError());
    }
}
