/*
 * Checks binlog clusters end to end through the REST API, in tests that must run in their Order
 * because each works on what the one before left. createAndBrowse registers three hosts, uploads
 * package 1.0.0, creates a cluster on the second host and keeps the hosts and the cluster id in
 * static fields. Later tests stop, start, restart and upgrade it, add and remove a server on the
 * third host, and stop its service behind the API so that the status sync runs. They then sync an
 * instance saved straight into the metadb, check OB compatibility, check refusals and delete the
 * cluster. run submits a task, waits for it and checks one JSON path on the cluster detail.
 */
package com.veldevel.ocp.server.binlog;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.binlog.internal.BinlogServerClient;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.constant.binlog.BinlogInstanceStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogServerRepository;
import com.veldevel.ocp.server.cluster.ClusterTestBase;
import com.veldevel.ocp.server.common.scheduled.BinlogSchedules;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Binlog clusters and servers on stand-in hosts, their sync and OB compatibility, and the rules. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BinlogClusterTest extends ClusterTestBase {

    private static final String B = "/api/v2/binlog/clusters";
    /**
     * A random suffix gives each run its own cluster name; the OB cluster reuses it with an "ob"
     * prefix.
     */
    private static final String NAME = "bl" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Service port of the binlog servers; the agent service is named after it, and the test
     * instance listens one above it.
     */
    private static final int PORT = 52100;
    /**
     * Static because createAndBrowse fills these and later test instances read them.
     */
    private static List<Long> hosts;
    private static long id;

    @Autowired
    private BinlogSchedules schedules;
    @Autowired
    private HostAgentClient agent;
    @Autowired
    private BinlogServerClient client;
    @Autowired
    private BinlogServerRepository servers;
    @Autowired
    private BinlogInstanceRepository instances;

    @Test
    @Order(1)
    void createAndBrowse() throws Exception {
        hosts = hostIds("127.0.52.1", "127.0.52.2", "127.0.52.3");
        uploadPackage("binlog-server-1.0.0-1.el8.x86_64.rpm");
        // The precheck passes now; rulesRefuse sends the same body after creation and expects
        // FAILED.
        call(post(B + "/createPreCheck"), body(NAME, hosts.get(1))).andExpect(data("status", "PASSED"));
        task(post(B), body(NAME, hosts.get(1)));
        // Filters the view by status, then finds the new cluster's id by name; JsonPath yields a
        // list of numbers.
        String view = text(call(get(B + "View").param("status", "STOPPED,RUNNING")));
        id = JsonPath.<List<Number>>read(view, "$.data.contents[?(@.name == '" + NAME + "')].id").get(0).longValue();
        // The plain list must hold exactly one entry with that id.
        call(get(B)).andExpect(jsonPath("$.data.contents[?(@.id == " + id + ")]", hasSize(1)));
        // A new cluster has one server, running, and no instances.
        call(get(c(""))).andExpect(data("status", "RUNNING")).andExpect(data("servers[0].status", "RUNNING"))
                .andExpect(data("instanceCount", 0));
    }

    @Test
    @Order(2)
    void stopStartRestartUpgrade() throws Exception {
        run(post(c("/stop")), null, "$.data.status", "STOPPED");
        run(post(c("/start")), null, "$.data.status", "RUNNING");
        run(post(c("/restart")), null, "$.data.status", "RUNNING");
        // Upgrading to 1.1.0 needs that package uploaded first.
        uploadPackage("binlog-server-1.1.0-1.el8.x86_64.rpm");
        run(post(c("/upgrade")), "{\"version\":\"1.1.0\"}", "$.data.version", "1.1.0");
    }

    @Test
    @Order(3)
    void addStopStartDeleteServer() throws Exception {
        // The added server on the third host follows the first one in the list, at index 1.
        run(post(c("/servers")), "{\"hostIds\":[" + hosts.get(2) + "]}", "$.data.servers[1].status", "RUNNING");
        long server = id(call(get(c(""))), "$.data.servers[1].id");
        run(post(c("/servers/" + server + "/stop")), null, "$.data.servers[1].status", "STOPPED");
        run(post(c("/servers/" + server + "/start")), null, "$.data.servers[1].status", "RUNNING");
        // Once that server is deleted, only the original one remains.
        run(delete(c("/servers/" + server)), null, "$.data.servers.length()", 1);
    }

    @Test
    @Order(4)
    void syncAndCompatibility() throws Exception {
        // Stops the server's service through the host agent, without the API, so that only the
        // status sync can notice.
        agent.post("127.0.52.2", "service/stop", Map.of("name", "binlog_server_" + PORT));
        // Runs the scheduled sync by hand; it marks both the cluster and its only server ABNORMAL.
        schedules.syncBinlogClustersStatus();
        call(get(c(""))).andExpect(data("status", "ABNORMAL")).andExpect(data("servers[0].status", "ABNORMAL"));
        run(post(c("/start")), null, "$.data.status", "RUNNING");
        long obCluster = cluster("ob" + NAME, 52);
        var server = servers.findByClusterIdOrderById(id).get(0);
        // Saves an instance row as CREATING straight into the metadb and creates the matching
        // instance on the server. The sync below must then move the row to RUNNING.
        BinlogInstanceEntity instance = new BinlogInstanceEntity();
        instance.setClusterId(id);
        instance.setServerId(server.getId());
        instance.setName("i1");
        instance.setObClusterId(obCluster);
        instance.setStatus(BinlogInstanceStatus.CREATING);
        instances.save(instance);
        // Sends with the password given at creation in body, naming the OB cluster and tenant t1
        // and listening on PORT + 1.
        client.send(server, "Binlog@1", "POST", "/api/v1/instances", Map.of("name", "i1", "port", PORT + 1,
                "clusterName", "ob" + NAME, "tenantName", "t1", "master", true));
        schedules.syncBinlogInstances();
        assertEquals(BinlogInstanceStatus.RUNNING, instances.findById(instance.getId()).orElseThrow().getStatus());
        call(post(C + "/" + obCluster + "/checkBinlogCompatibility"), "{\"obVersion\":\"3.2.4.0\"}")
                .andExpect(data("contents[0].binlogClusterName", NAME))
                .andExpect(data("contents[0].compatible", false));
        call(post(C + "/" + obCluster + "/checkBinlogCompatibility"), "{\"obVersion\":\"4.3.0.0\"}")
                .andExpect(data("contents[0].compatible", true));
    }

    @Test
    @Order(5)
    void rulesRefuse() throws Exception {
        // Reusing the name of the existing cluster is an illegal argument.
        refused(post(B), body(NAME, hosts.get(1)), "COMMON_ILLEGAL_ARGUMENT");
        // The "x" prefix avoids the name clash, so the missing host id is what gets reported.
        refused(post(B), body("x" + NAME, 999_999_999L), "COMPUTE_RESOURCE_NOT_FOUND");
        call(post(B + "/createPreCheck"), body(NAME, hosts.get(1))).andExpect(data("status", "FAILED"))
                .andExpect(data("items[0].status", "FAILED"));
        // 1.0.0 is refused as an upgrade target for a cluster on 1.1.0, and 9.0.0, with no
        // uploaded package, is not found.
        refused(post(c("/upgrade")), "{\"version\":\"1.0.0\"}", "COMMON_ILLEGAL_ARGUMENT");
        refused(post(c("/upgrade")), "{\"version\":\"9.0.0\"}", "COMMON_NOT_FOUND");
        long server = servers.findByClusterIdOrderById(id).get(0).getId();
        // Deleting the cluster's last remaining server is refused.
        refused(delete(c("/servers/" + server)), null, "COMMON_ILLEGAL_ARGUMENT");
    }

    @Test
    @Order(6)
    void deleteCluster() throws Exception {
        task(delete(c("")));
        refused(get(c("")), null, "COMMON_NOT_FOUND");
        // Deleting the cluster also removes the instance row saved in syncAndCompatibility.
        assertEquals(0, instances.countByClusterId(id));
    }

    /**
     * Cluster URL plus path; valid only once createAndBrowse has set id.
     */
    private static String c(String path) {
        return B + "/" + id + path;
    }

    /**
     * task waits for the action to finish before the detail is read, so the check sees the final
     * state.
     */
    private void run(MockHttpServletRequestBuilder request, String body, String path, Object value) throws Exception {
        task(request, body);
        call(get(c(""))).andExpect(jsonPath(path).value(value));
    }

    /**
     * Creation request for version 1.0.0 on one host, with the password that syncAndCompatibility
     * reuses for the server client.
     */
    private static String body(String name, long hostId) {
        return "{\"name\":\"" + name + "\",\"version\":\"1.0.0\",\"hostIds\":[" + hostId + "],\"port\":" + PORT
                + ",\"password\":\"Binlog@1\"}";
    }
}
