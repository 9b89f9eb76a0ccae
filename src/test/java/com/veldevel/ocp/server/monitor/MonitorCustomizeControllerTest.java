package com.veldevel.ocp.server.monitor;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.monitor.collect.MetricCollector;
import com.veldevel.ocp.server.cluster.ClusterTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Custom SQL collect items pushed to the agents, and custom metric items over what they collect. */
class MonitorCustomizeControllerTest extends ClusterTestBase {

    private static final String CI = "/api/v2/monitor/collectItems";
    private static final String MI = "/api/v2/monitor/metricItems";

    @Autowired
    private MetricCollector collector;
    @Autowired
    private HostAgentClient agentClient;

    @Test
    void customCollectAndMetricItems() throws Exception {
        takeOver("mc29", 29);
        // Removes what an earlier run may have left, so the first POST below is not refused as a
        // duplicate. The metric item goes first, because its expression reads the collect item's
        // series.
        call(delete(MI).param("metric", "units_all"));
        call(delete(CI), "{\"names\":[\"tenant\"]}");
        String item = "{\"name\":\"tenant\",\"feature\":\"GAUGE\",\"sql\":\"SELECT CAST(TENANT_ID AS VARCHAR) AS "
                + "tenant_id, COUNT(*) AS units FROM DBA_OB_UNITS GROUP BY TENANT_ID\"}";
        // The first POST pushes the item to the agent on 127.0.29.1. The same body a second time
        // is refused.
        call(post(CI), item).andExpect(data("hosts", hasItem("127.0.29.1")));
        call(post(CI), item).andExpect(BAD_REQUEST);
        // The rename to "t" makes the name new, so this refusal comes only from the SQL, which no
        // longer begins with SELECT.
        call(post(CI), item.replace("\"tenant", "\"t").replace("SELECT", "DROP x;")).andExpect(BAD_REQUEST);
        // One collection here, so that detail, templates and checkExpr find the series with a
        // value.
        collector.collect();
        // "ena" matches "tenant", so the name filter is a substring match.
        call(get(CI).param("name", "ena").param("type", "CUSTOM")).andExpect(data("contents[0].dimension", "OB"));
        // The series is named from the item and value column (tenant + units gives tenant_units).
        // The string column becomes a label.
        call(get(CI + "/detail").param("name", "tenant")).andExpect(data("contents[0].labels", hasItem("tenant_id")))
                .andExpect(data("contents[0].series", "tenant_units"));
        call(get("/api/v2/monitor/exprTemplates").param("collectItem", "tenant").param("feature", "COUNTER"))
                .andExpect(data("contents[0]", "rate(tenant_units)"));
        call(get(MI + "/checkExpr").param("expr", "tenant_units * 2")).andExpect(data("value", greaterThan(0.0)));
        call(get(MI + "/checkExpr").param("expr", "zz + 1")).andExpect(data("missingSeries[0]", "zz"));
        // Division by zero gives no value rather than an error.
        call(get(MI + "/checkExpr").param("expr", "tenant_units / 0"))
                .andExpect(jsonPath("$.data.value").doesNotExist());
        // The 4 is the 1-based position just past the end of the three-character "x +".
        call(get(MI + "/checkExpr").param("expr", "x +")).andExpect(data("valid", false))
                .andExpect(data("message", "a number, a series or '(' expected at 4 of 'x +'"));
        call(get(MI + "/checkExpr").param("expr", "")).andExpect(BAD_REQUEST)
                .andExpect(jsonPath("$.error.message").value("Invalid argument: Metric expression can not be empty"));

        String metric = "{\"metric\":\"units_all\",\"name\":\"U\",\"expr\":\"tenant_units\"}";
        call(post(MI), metric).andExpect(data("type", "CUSTOM"));
        call(post(MI), metric).andExpect(BAD_REQUEST);
        call(put(MI), metric.replace("\"tenant_units", "\"(")).andExpect(BAD_REQUEST);
        call(put(MI), metric.replace("U", "All")).andExpect(OK);
        // A built-in metric cannot be replaced (400). An unknown one gives 404.
        call(put(MI), metric.replace("units_all", "host_load1")).andExpect(BAD_REQUEST);
        call(put(MI), metric.replace("units_all", "x9")).andExpect(NOT_FOUND);
        // "s_al" is a substring of units_all.
        call(get(MI).param("metric", "s_al").param("type", "CUSTOM")).andExpect(data("contents[0].name", "All"));
        call(get(MI + "/relate").param("metric", "tenant_units")).andExpect(data("metricItems[0]", "units_all"));
        call(delete(MI).param("metric", "host_load1")).andExpect(BAD_REQUEST);
        call(delete(MI).param("metric", "units_all")).andExpect(OK);

        call(delete(CI), "{\"names\":[\"host\"]}").andExpect(BAD_REQUEST);
        call(delete(CI), "{\"names\":[\"tenant\"]}").andExpect(OK);
        // Deleting the collect item also clears it from the agent's config.
        assertEquals(0, agentClient.get("127.0.29.1", "agent/config").path("collectItems").size());
        call(get(CI + "/detail").param("name", "tenant")).andExpect(NOT_FOUND);
    }
}
