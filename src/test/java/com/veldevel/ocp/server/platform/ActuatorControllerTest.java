package com.veldevel.ocp.server.platform;

import com.veldevel.ocp.server.OcpTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

class ActuatorControllerTest extends OcpTestBase {

    @Test
    void prometheusAndMetricsForSignedInUser() throws Exception {
        MockHttpSession session = adminSession();
        mvc.perform(get("/api/v2/actuator/prometheus").session(session)).andExpect(OK)
                .andExpect(content().string(containsString("hikaricp_connections{pool=\"monitordb-pool\"}")));
        mvc.perform(get("/api/v2/actuator/metrics").session(session)).andExpect(OK)
                .andExpect(jsonPath("$.names", hasItem("jvm.memory.used")));
        mvc.perform(get("/api/v2/actuator/metrics/jvm.memory.used").param("tag", "area:heap").session(session))
                .andExpect(OK).andExpect(jsonPath("$.name").value("jvm.memory.used"))
                .andExpect(jsonPath("$.measurements[0].value").isNumber());
    }

    @Test
    void refreshAsAdmin() throws Exception {
        call(post("/api/v2/actuator/refresh"))
                .andExpect(OK).andExpect(jsonPath("$").isArray());
    }

    @Test
    void refreshWithoutSignInIsRefused() throws Exception {
        mvc.perform(post("/api/v2/actuator/refresh")).andExpect(status().is4xxClientError());
    }
}
