/*
 * Walks one proxy cluster through its whole life in five ordered tests. The first test creates the
 * cluster on two registered hosts, linked to a new database cluster. The middle tests stop, start,
 * restart, upgrade, delete, add and take over servers, and run the status and metric schedules
 * directly. The last test checks refused requests and deletes the cluster. Later tests read the
 * static id, hosts and ob that the first test sets, so they only pass in OrderAnnotation order.
 * Any request for this cluster goes through c, and run pairs an action with a read-back of the
 * cluster detail.
 */
package com.veldevel.ocp.server.obproxy;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.server.cluster.ClusterTestBase;
import com.veldevel.ocp.server.common.scheduled.ObproxySchedules;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.hamcrest.Matchers.notNullValue;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Proxy clusters on stand-in hosts, linked to a stand-in database cluster. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ObproxyClusterTest extends ClusterTestBase {

    /**
     * Base path of the proxy cluster API; c appends the created cluster's id to it.
     */
    private static final String O = "/api/v2/obproxy/clusters";
    /**
     * A random suffix keeps names unique between runs; the linked database cluster is named "ob"
     * plus this value.
     */
    private static final String NAME = "px" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * SQL port of the created proxies; the export port is PORT + 1, and the proxy that gets taken
     * over listens on PORT + 10.
     */
    private static final int PORT = 55883;
    /**
     * JSON path to the status of the first server in the cluster detail, which several steps
     * check.
     */
    private static final String S0 = "$.data.obproxyServers[0].status";
    /**
     * JUnit makes a new instance for each test method, so state from test 1 must live in static
     * fields to reach the later tests.
     */
    private static List<Long> hosts;
    /**
     * Set by test 1; until then it is 0, and paths built by c point at no cluster.
     */
    private static long id;
    private static long ob;

    @Autowired
    private ObproxySchedules schedules;
    /**
     * Writes files and starts or stops services on hosts directly, without going through the proxy
     * API.
     */
    @Autowired
    private HostAgentClient agent;

    @Test
    @Order(1)
    void createConnectAndBrowse() throws Exception {
        hosts = hostIds("127.0.55.1", "127.0.55.2", "127.0.55.3");
        ob = cluster("ob" + NAME, 55);
        // The 4.2.1 package is used to create the cluster and 4.2.2 is the upgrade target in test
        // 2; test 5 then expects the move back to 4.2.1 to be refused.
        uploadPackage("obproxy-4.2.1-1.el8.x86_64.rpm");
        uploadPackage("obproxy-4.2.2-1.el8.x86_64.rpm");
        task(post(O), body(ob));
        id = id(call(get(O).param("name", "ob" + NAME).param("status", "RUNNING")), "$.data.contents[0].id");
        // The user string names root, tenant t1 and the linked cluster; a row from SELECT 1 shows
        // the proxy on the second host forwards to that cluster.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.55.2:" + PORT + "/",
                "root@t1#ob" + NAME, "")) {
            assertTrue(connection.createStatement().executeQuery("SELECT 1").next());
        }
        call(patch(c("")), "{\"address\":\"127.0.55.2\"}").andExpect(data("address", "127.0.55.2"));
        // A random tag key avoids clashing with tags left over from earlier runs.
        long tag = create("/api/v2/tags", "{\"key\":\"k-" + UUID.randomUUID() + "\",\"value\":\"v\"}");
        call(post(c("/tagResource")), "[{\"tagId\":" + tag + ",\"operation\":\"BIND\"}]");
        call(get(O).param("tagId", "" + tag)).andExpect(data("contents[0].id", id));
        // Deletion is refused only while the cluster is locked, and the unlock is needed before
        // the delete in test 5 can pass.
        call(post(c("/lock")));
        refused(delete(c("")), null, "COMMON_ILLEGAL_ARGUMENT");
        call(post(c("/unlock")));
    }

    @Test
    @Order(2)
    void serverOperations() throws Exception {
        run(post(c("/servers/stop")), ids(0), S0, "STOPPED");
        // The start endpoint takes obproxyIds instead of obproxyServerIds, so the key is renamed
        // in the same body.
        run(post(c("/obproxies/start")), ids(0).replace("obproxyServerIds", "obproxyIds"), S0, "RUNNING");
        // Replacing the opening brace puts an extra field first, e.g. {"obproxyServerIds":[7]}
        // becomes {"hotRestart":true,"obproxyServerIds":[7]}.
        run(post(c("/servers/restart")), ids(0).replace("{", "{\"hotRestart\":true,"), S0, "RUNNING");
        run(post(c("/servers/upgrade")), ids(0).replace("{", "{\"shortRpmName\":\"obproxy-4.2.2\","),
                "$.data.obproxyServers[0].version", "4.2.2");
        // Deleting the server at index 1 leaves one server, so the server added next takes index 1
        // again.
        run(post(c("/servers/delete")), ids(1), "$.data.obproxyServers.length()", 1);
        run(post(c("/obproxies/batchAdd")), "{\"hostIds\":[" + hosts.get(2) + "]}", "$.data.obproxyServers[1].status",
                "RUNNING");
    }

    @Test
    @Order(3)
    void takeOverRunningProxy() throws Exception {
        // The home path comes from the port, e.g. 55883 + 10 gives /home/admin/obproxy_55893.
        String home = "/home/admin/obproxy_" + (PORT + 10);
        // The running proxy gets its own proxysys password, so the takeover must be given that
        // password and not the cluster's.
        agent.writeFile("127.0.55.3", home + "/conf/obproxy.json", "{\"proxysysPassword\":\"Other@123\"}");
        agent.post("127.0.55.3", "service/start", Map.of("name", "obproxy_" + (PORT + 10), "kind", "obproxy",
                "port", PORT + 10, "homePath", home, "packageName", "obproxy"));
        // The precheck and the takeover send the same host list, under the keys hostInfoList and
        // hosts.
        String host = "[{\"hostId\":" + hosts.get(2) + ",\"sqlPort\":" + (PORT + 10)
                + ",\"proxysysPasswd\":\"Other@123\"}]";
        call(post(c("/takeOverPreCheck")), "{\"hostInfoList\":" + host + "}")
                .andExpect(data("contents[0].passed", true));
        run(post(c("/takeOver")), "{\"hosts\":" + host + "}", "$.data.obproxyServers[2].status", "RUNNING");
    }

    @Test
    @Order(4)
    void schedulesCheckAndCollect() throws Exception {
        // Stopping the service behind the API's back makes the next status check mark the cluster
        // and its first server UNAVAILABLE.
        agent.post("127.0.55.2", "service/stop", Map.of("name", "obproxy_" + PORT));
        schedules.checkObproxyServers();
        call(get(c(""))).andExpect(data("status", "UNAVAILABLE")).andExpect(jsonPath(S0).value("UNAVAILABLE"));
        run(post(c("/obproxies/" + server(0) + "/restart")), null, S0, "RUNNING");
        // The check is run again after the restart; only then does the cluster status go back to
        // RUNNING.
        schedules.checkObproxyServers();
        call(get(c(""))).andExpect(data("status", "RUNNING"));
        schedules.collectObproxyMetrics();
        call(get("/api/v2/monitor/realtime/ob/clusters/" + ob + "/obproxyClusters").param("metrics",
                "obproxy_connections")).andExpect(data("contents[0].metrics.obproxy_connections", notNullValue()));
    }

    @Test
    @Order(5)
    void rulesThenDelete() throws Exception {
        refused(post(O), body(1), "COMMON_ILLEGAL_ARGUMENT");
        // The cluster runs 4.2.2 after test 2, so moving back to 4.2.1 is refused.
        refused(post(c("/servers/upgrade")), ids(0).replace("{", "{\"shortRpmName\":\"obproxy-4.2.1\","),
                "COMMON_ILLEGAL_ARGUMENT");
        task(delete(c("")));
        refused(get(c("")), null, "COMMON_NOT_FOUND");
    }

    /**
     * With id 42, c("/lock") gives "/api/v2/obproxy/clusters/42/lock", and an empty path gives the
     * cluster itself.
     */
    private static String c(String path) {
        return O + "/" + id + path;
    }

    /**
     * Reads the live detail on every call, so an index means the server list as it is after
     * earlier deletes and adds.
     */
    private long server(int index) throws Exception {
        return id(call(get(c(""))), "$.data.obproxyServers[" + index + "].id");
    }

    /**
     * With server id 7 this gives {"obproxyServerIds":[7]}; callers rename the key or add fields
     * with replace.
     */
    private String ids(int index) throws Exception {
        return "{\"obproxyServerIds\":[" + server(index) + "]}";
    }

    /**
     * Runs the action through task, then reads the cluster detail and checks the value at path;
     * body may be null.
     */
    private void run(MockHttpServletRequestBuilder request, String body, String path, Object value) throws Exception {
        task(request, body);
        call(get(c(""))).andExpect(jsonPath(path).value(value));
    }

    /**
     * The parameter ob hides the static field, so test 5 can pass database cluster id 1; only the
     * second and third hosts are used.
     */
    private String body(long ob) {
        return "{\"name\":\"" + NAME + "\",\"version\":\"4.2.1\",\"hostIds\":[" + hosts.get(1) + "," + hosts.get(2)
                + "],\"sqlPort\":" + PORT + ",\"exportPort\":" + (PORT + 1) + ",\"password\":\"Proxy@123\","
                + "\"proxyroPassword\":\"" + ROOT_PASSWORD + "\",\"obClusterIds\":[" + ob + "]}";
    }
}
