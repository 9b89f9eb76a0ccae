package com.veldevel.ocp.server.monitor;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorDashboardRepository;
import com.veldevel.ocp.server.OcpTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.MediaType.APPLICATION_JSON;

/**
 * Creates, renames, reorders and deletes dashboards, exports one in both formats and imports each
 * back, then checks the refused cases.
 */
class MonitorDashboardsControllerTest extends OcpTestBase {

    private static final String URL = "/api/v2/monitor/dashboards";

    @Autowired
    private MonitorDashboardRepository repository;

    @Test
    void dashboards() throws Exception {
        // An empty table, so ids() lists only the two dashboards made here, in creation order.
        repository.deleteAll();
        assertThat(call(get(URL + "/metricMeta?scope=HOST"), 200)).contains("\"metric\":\"host_cpu_usage\"");
        String a = call(body(post(URL), "a", "host_cpu_usage"), 200);
        int aId = JsonPath.read(a, "$.data.id");
        String uid = JsonPath.read(a, "$.data.uid");
        int bId = JsonPath.read(call(body(post(URL), "b", null), 200), "$.data.id");
        assertThat(call(body(put(URL + "/" + bId), "b2", null), 200)).contains("\"name\":\"b2\"");
        assertThat(ids()).containsExactly(aId, bId);
        // Moving b to position 0 puts a behind it.
        assertThat(call(put(URL + "/" + bId + "/move").param("newPos", "0"), 200)).contains("\"order\":0");
        assertThat(ids()).containsExactly(bId, aId);
        call(delete(URL + "/" + bId), 200);
        // Once b is gone, a's order closes back up to 0.
        assertThat(call(get(URL + "/" + aId), 200)).contains("\"order\":0");

        String own = call(get(URL + "/export?type=OCP&uid=" + uid), 200);
        String grafana = call(get(URL + "/export?type=GRAFANA&uid=" + uid), 200);
        // The Grafana export expresses host_cpu_usage as a rate over the raw CPU counter.
        assertThat(grafana).contains("\"timeseries\"", "rate(host_cpu_seconds_total");
        for (String file : List.of(own, grafana)) {
            // Both export formats import back to a dashboard with the original name and metric.
            int id = JsonPath.read(call(importing(file), 200), "$.data");
            assertThat(call(get(URL + "/" + id), 200)).contains("\"name\":\"a\"", "[\"host_cpu_usage\"]");
        }

        call(get(URL + "/999999999"), 404);
        call(put(URL + "/999999999/move").param("newPos", "0"), 404);
        call(get(URL + "/export?type=OCP&uid=none"), 404);
        call(body(post(URL), "x", "no_such_metric"), 400);
        call(importing("not json"), 400);
        call(importing("{\"foo\": 1}"), 400);
    }

    private List<Integer> ids() throws Exception {
        return JsonPath.read(call(get(URL), 200), "$.data.contents[*].id");
    }

    private MockHttpServletRequestBuilder body(MockHttpServletRequestBuilder request, String name, String metric) {
        // Single quotes are turned into double quotes below, so name and metric must not hold one.
        // A null metric gives an empty panel list.
        String panels = metric == null ? "" : "{'title': 't', 'metrics': ['" + metric + "']}";
        return request.contentType(APPLICATION_JSON)
                .content(("{'name': '" + name + "', 'panels': [" + panels + "]}").replace('\'', '"'));
    }

    private MockHttpServletRequestBuilder importing(String content) {
        // The part must be named "file". The content type is left unset.
        return multipart(URL + "/import").file(new MockMultipartFile("file", "d.json", null, content.getBytes()));
    }

    private String call(MockHttpServletRequestBuilder request, int status) throws Exception {
        return text(call(request).andExpect(status().is(status)));
    }
}
