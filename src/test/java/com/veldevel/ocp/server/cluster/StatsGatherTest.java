/*
 * Drives the statistics-gathering REST API against one tenant in a single ordered scenario. Two
 * tables are created and filled through a tenant operator. Manual gathers, staleness, preferences,
 * locks, the auto-gather window and task cancellation are then each checked against the state that
 * earlier steps left, so moving a step changes what later assertions see. The helper q adds
 * name/value pairs as request parameters before the inherited call.
 */
package com.veldevel.ocp.server.cluster;

import com.veldevel.ocp.obsdk.operator.ObOperator;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.hamcrest.Matchers.contains;

/** StatsGatherController on tables of a tenant of a stand-in cluster, refusals included. */
class StatsGatherTest extends ClusterTestBase {

    private static final String G = "/api/v2/stats/gather/";

    @Test
    void statisticsOfATenant() throws Exception {
        long id = clusterWithT1("sg" + System.currentTimeMillis(), 42, 1);
        long t = tenant(id, "t1").getId();
        ObOperator t1 = operators.createTenantObOperator(t);
        for (String sql : List.of("CREATE SCHEMA db1", "CREATE TABLE db1.orders (id INT)", "CREATE TABLE db1.items "
                + "(id INT)", "INSERT INTO db1.orders VALUES (1), (2), (3)")) {
            t1.execute(sql);
        }
        String[] orders = {"owner", "DB1", "tableName", "ORDERS"};
        String[] monday = {"windowName", "MONDAY_WINDOW"};
        String a = G + "auto/";
        String o = G + "overview/" + t;
        String m = G + "manual/" + t;
        String body = "{\"owner\":\"DB1\",\"tableName\":\"ORDERS\"}";
        // Neither table has been analyzed yet, so the count is 2, and the three rows inserted into
        // orders show as 3 inserts.
        q(get(o)).andExpect(data("neverAnalyzedTableCount", 2));
        q(get(G + "table/updateInfo/" + t)).andExpect(data("contents[*].inserts", contains(3)));
        q(get(G + "schema/subLevelNames/" + t)).andExpect(data("contents", contains("DB1")));
        call(put(m), body);
        // Only ORDERS was gathered, so numRows reads 3 for it and null for ITEMS.
        q(get(G + "table/" + t), "owner", "DB1").andExpect(data("contents[*].numRows", contains(3, null)))
                .andExpect(jsonPath("$.data.contents[0].lastAnalyzed").exists());
        q(get(G + "taskInfo/" + t), "type", "MANUAL_GATHER", "status", "SUCCESS")
                .andExpect(data("contents[*].tableCount", contains(1)));
        q(get(G + "table/partitionInfo/" + t), orders).andExpect(data("page.totalElements", 0));

        // A row added after the gather makes ORDERS stale; raising STALE_PERCENT to 50 is then
        // expected to bring the stale count back to 0.
        t1.execute("INSERT INTO db1.orders VALUES (4)");
        q(get(o)).andExpect(data("staleTableCount", 1));
        call(put(G + "prefs/" + t), "{\"prefs\":{\"STALE_PERCENT\":\"50\"}}");
        q(get(G + "prefs/" + t)).andExpect(data("contents[5].value", "50"));
        q(get(o)).andExpect(data("staleTableCount", 0));
        q(get(G + "prefs/" + id + "/parameters")).andExpect(data("contents[5].defaultValue", "10"));

        // While ORDERS is locked, a manual gather of it answers 500.
        q(put(G + t + "/lock"), orders);
        q(get(o)).andExpect(data("lockedTableCount", 1));
        call(put(m), body).andExpect(status().isInternalServerError());
        q(put(G + t + "/unlock"), orders);
        // Without tableName the whole DB1 schema is gathered, so ITEMS now records 0 rows and the
        // descending sort gives 4, 0.
        call(put(m), "{\"owner\":\"DB1\"}");
        q(get(G + "table/" + t), "sort", "num_rows,desc").andExpect(data("contents[*].numRows", contains(4, 0)));

        q(put(a + "attribute/" + t), "windowName", "MONDAY_WINDOW", "duration", "7200", "nextDate",
                "2040-01-02T22:00:00+08:00");
        q(put(a + t + "/disable"), monday);
        q(get(a + t)).andExpect(data("contents[6].duration", 7200)).andExpect(data("contents[6].enabled", false));
        q(put(a + t + "/enable"), monday);
        q(get(a + t)).andExpect(data("contents[6].enabled", true));
        // Inserts a RUNNING auto-gather task with id 9 directly into the history view, so the
        // cancel endpoint has a task to act on.
        t1.execute("INSERT INTO DBA_OB_TASK_OPT_STAT_GATHER_HISTORY VALUES (9, 'AUTO GATHER', 'RUNNING', 1, 0, NOW(), "
                + "NULL)");
        q(put(a + "task/cancel/" + t), "taskId", "9");
        q(get(G + "taskInfo/" + t), "type", "AUTO_GATHER").andExpect(data("contents[*].status", contains("CANCELED")));

        // Cancelling the already cancelled task 9 again is expected to answer 404.
        q(put(a + "task/cancel/" + t), "taskId", "9").andExpect(NOT_FOUND);
        q(put(a + "attribute/" + t), "windowName", "MONDAY_WINDOW", "duration", "0").andExpect(BAD_REQUEST);
        call(put(G + "prefs/" + t), "{\"prefs\":{\"NO\":\"1\"}}").andExpect(status().isInternalServerError());
        q(put(G + t + "/lock"), "owner", "DB1", "tableName", "NO").andExpect(NOT_FOUND);
    }

    /**
     * Reads params as consecutive name, value pairs; an odd count makes params[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private ResultActions q(MockHttpServletRequestBuilder request, String... params) throws Exception {
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return call(request);
    }
}
