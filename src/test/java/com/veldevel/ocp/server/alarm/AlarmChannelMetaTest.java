/*
 * Creates, updates and deletes alarm channels through the HTTP endpoints, and checks each step by
 * reading the channel back through OcpAlarmChannelService. A second test registers a custom alarm
 * metric and checks that the meta listings show it beside built-in metrics, template variables and
 * log levels.
 */
package com.veldevel.ocp.server.alarm;

import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.service.OcpAlarmChannelService;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.server.OcpTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Channels maintained through the endpoints (read back through the service), and the alarm editors' metas. */
class AlarmChannelMetaTest extends OcpTestBase {

    @Autowired
    private OcpAlarmChannelService channels;

    /**
     * Appends System.nanoTime() to the name so repeated runs do not clash on channel names. more
     * is a raw JSON fragment that must begin with a comma when not empty.
     */
    private String channel(String name, String type, String url, String more) {
        return "{\"name\":\"" + name + System.nanoTime() + "\",\"type\":\"" + type + "\",\"url\":\"" + url + "\""
                + more + "}";
    }

    @Test
    void channelsAreCreatedUpdatedAndDeleted() throws Exception {
        List<Long> ids = new ArrayList<>();
        for (String body : List.of(channel("mail", "mail", "smtp://localhost:2525", ",\"secret\":\"s3cret\","
                + "\"recipients\":[\"dba@example.com\",\"ops@example.com\"]"), channel("hook", "webhook",
                "http://localhost/hook", ""))) {
            // Every create response must omit the secret field, including the mail channel that
            // sent one.
            ids.add(id(call(post("/api/v2/alarm/channels"), body).andExpect(jsonPath("$.data.secret").doesNotExist()),
                    "$.data.id"));
        }
        // Read back through the service: the recipients keep their order, and the secret is only
        // reported as set.
        OcpChannel mail = channels.getShouldExists(ids.get(0));
        assertEquals(List.of(List.of("dba@example.com", "ops@example.com"), true), List.of(mail.getRecipients(),
                mail.isSecretSet()));
        // Changes the second channel's type and URL in place. The service listing ordered by desc
        // is expected to put it first with the new URL.
        call(put("/api/v2/alarm/channels/" + ids.get(1)), channel("robot", "ding_robot", "https://localhost/robot", ""))
                .andExpect(data("type", "ding_robot"));
        assertEquals("https://localhost/robot", channels.fetch("desc", Pageable.unpaged()).getContent().get(0)
                .getUrl());
        // After each delete, the service lookup must throw OcpException.
        for (long id : ids) {
            call(delete("/api/v2/alarm/channels/" + id)).andExpect(OK);
            assertThrows(OcpException.class, () -> channels.getShouldExists(id));
        }
        // Unlike the first mail channel, this one has no recipients, and the endpoint must reject
        // it as an illegal argument.
        call(post("/api/v2/alarm/channels"), channel("no-one", "mail", "smtp://localhost:25", ""))
                .andExpect(BAD_REQUEST).andExpect(error("COMMON_ILLEGAL_ARGUMENT"));
    }

    @Test
    void customMetricIsListedWithTheMetas() throws Exception {
        // A unique metric name keeps runs apart. The listing must mark it builtIn false, while
        // host_load1 stays builtIn true.
        String metric = "custom_" + System.nanoTime();
        call(post("/api/v2/meta/alarm/alarmMetric"), "{\"metric\":\"" + metric + "\",\"name\":\"Busy\",\"appType\":"
                + "\"OB\",\"scope\":\"Host\",\"expr\":\"host_load1 * 100\"}");
        call(get("/api/v2/meta/alarm/alarmMetrics").param("scope", "Host"))
                .andExpect(data("contents[?(@.metric=='" + metric + "')].builtIn", false))
                .andExpect(data("contents[?(@.metric=='host_load1')].builtIn", true));
        call(get("/api/v2/meta/alarm/templateVariables").param("category", "Message"))
                .andExpect(jsonPath("$.data.contents[?(@.name=='alarmSummary')]").exists());
        call(get("/api/v2/meta/alarm/logLevels")).andExpect(data("contents[0].name", "ERROR"));
    }
}
