/*
 * Checks binlog parameters, parameter templates, instances and tenant binlog services. Every test
 * but templates calls setUp, which builds shared state once and keeps it in static fields. That
 * state is an OB cluster, a binlog cluster on two of three hosts, and a binlog service with two
 * replicas for the first of two tenants. The second tenant's service starts inactive so that
 * tenantBinlogService can drive it from activation to deactivation. ok submits a request and waits
 * for its task, poll waits for conditions on host files and dump lists, and forget removes the
 * binlog cluster row once all tests have run.
 */
package com.veldevel.ocp.server.binlog;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogClusterRepository;
import com.veldevel.ocp.server.cluster.ClusterTestBase;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockMultipartFile;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Binlog parameters, templates, instances and tenants' binlog services on a binlog cluster of two hosts. */
class BinlogInstanceTest extends ClusterTestBase {

    private static final String B = "/api/v2/binlog/clusters";
    private static final String BAD = "COMMON_ILLEGAL_ARGUMENT";
    /**
     * Id of the shared binlog cluster, set by the first setUp call.
     */
    private static long binlogId;
    private static long ob;
    /**
     * Binlog service URLs of two tenants: index 0 is activated in setUp, index 1 is left inactive.
     * Null means setUp has not run yet.
     */
    private static String[] paths;

    @AfterAll
    static void forget(ApplicationContext context) {
        context.getBean(BinlogClusterRepository.class).deleteById(binlogId);
    }

    @Test
    void templates() throws Exception {
        String t = B + "/parameterTemplates";
        // Drops the opening brace of the parameters JSON and splices it after the name, giving
        // {"name":"bt%d","parameters":{"binlog_checksum":"NONE"}}.
        String body = "{\"name\":\"bt%d\"," + parameters("binlog_checksum", "NONE").substring(1);
        // Creates with a nanoTime name, then renames to "bt" plus the new id, which the search
        // below relies on.
        long id = create(t, body.formatted(System.nanoTime()));
        call(put(t + "/" + id), body.formatted(id)).andExpect(data("name", "bt" + id));
        // The id is cast to int because JsonPath reads small JSON numbers as Integer, and contains
        // compares them with equals.
        call(get(t).param("name", "bt" + id)).andExpect(data("contents[*].id", contains((int) id)));
        // The exported bytes go back as the upload part "file"; parsing them must give back the
        // template's parameter.
        var file = new MockMultipartFile("file", call(post(t + "/" + id + "/export")).andReturn().getResponse()
                .getContentAsByteArray());
        call(multipart(t + "/parseFile").file(file))
                .andExpect(data("parameters.binlog_checksum", "NONE"));
        call(delete(t + "/" + id));
        call(get(t + "/" + id)).andExpect(error("COMMON_NOT_FOUND"));
    }

    @Test
    void parameters() throws Exception {
        String b = setUp();
        // Version 1.0.0 is expected to have two parameter definitions.
        call(get(B + "/parameterInfo").param("version", "1.0.0")).andExpect(data("contents.length()", 2));
        call(patch(b + "/parameters"), parameters("binlog_expire_logs_seconds", "3600"));
        call(get(b + "/parameters")).andExpect(data("contents[?(@.value=='3600')].name", "binlog_expire_logs_seconds"));
        // The cluster-level change must reach conf/server.json in the server home on host
        // 127.0.53.3.
        assertTrue(Files.readString(home("127.0.53.3").resolve("conf/server.json")).contains("\"3600\""));
        String i = b + "/instances/" + JsonPath.read(body(get(b + "/instances")), "$.data.contents[0].name");
        call(patch(i + "/parameters"), parameters("binlog_max_file_size", "2048"));
        // An instance-level override is reported with level INSTANCE alongside the cluster value.
        call(get(i + "/parameters")).andExpect(data("contents[?(@.level=='INSTANCE')].value", contains("2048")));
    }

    @Test
    void instances() throws Exception {
        String i = setUp() + "/instances/";
        // Both tenants of the OB cluster have a binlog service entry, active or not.
        call(get(C + "/" + ob + "/tenants/binlogService")).andExpect(data("contents.length()", 2));
        // The two replicas of paths[0]; the first is used as the master and the second as the
        // other.
        List<Map<String, Object>> pair = JsonPath.read(body(get(paths[0])), "$.data.instances");
        var master = pair.get(0);
        var other = pair.get(1);
        String name = i + other.get("name");
        // Reads the tenant id back out of paths[0] at slash-separated index 7.
        var sql = operators.createTenantObOperator(tenants.nullSafeGet(Long.valueOf(paths[0].split("/")[7])));
        sql.execute("CREATE DATABASE bd");
        sql.execute("CREATE TABLE bd.r (id INT)");
        sql.execute("INSERT INTO bd.r VALUES (42)");
        // The inserted statement must show up in the master's first binlog file on its host.
        Path file = home((String) master.get("ip")).resolve("instances/" + master.get("name") + "/data/binlog.000001");
        poll(() -> Files.exists(file) && Files.readString(file).contains("INSERT INTO bd.r VALUES (42)"));
        // Each action waits for its task to succeed before the next one starts.
        for (String action : new String[] {"/stop", "/start", "/restart"}) {
            ok(name + action, null);
        }
        call(get(name)).andExpect(data("status", "RUNNING"));
        // A forced switch makes the other instance master, so the old master then reports false.
        ok(name + "/switchMaster", "{\"force\":true}");
        call(get(i + master.get("name"))).andExpect(data("master", false));
        call(post(name + "/throttle"), "{\"rps\":5,\"bps\":1000}");
        call(get(name + "/throttle")).andExpect(data("rps", 5));
        // A raw TCP connection to the other instance's port shows up as a dump entry with a client
        // address.
        try (Socket socket = new Socket((String) other.get("ip"), (Integer) other.get("port"))) {
            poll(() -> body(get(name + "/dumps")).contains("clientAddress"));
            // After the dump is deleted, reading must reach end of stream within 20 seconds.
            // Otherwise the read throws a timeout and the test fails, so this proves the server
            // closed the link.
            call(delete(name + "/dumps/" + JsonPath.read(body(get(name + "/dumps")), "$.data.contents[0].id")));
            socket.setSoTimeout(20000);
            while (socket.getInputStream().read() != -1) {
                continue;
            }
        }
    }

    @Test
    void tenantBinlogService() throws Exception {
        setUp();
        call(post(paths[1] + "/activePreCheck"), replicas(1)).andExpect(data("passed", true));
        for (String step : new String[] {"activate 1", "modify 2", "modify 1", "deactivate 0"}) {
            // The last character of each step is the expected instance count; "modify 2" gives 2.
            int count = step.charAt(step.length() - 1) - '0';
            // replicaNum is never below 1, so "deactivate 0" sends 1 and still expects zero
            // instances.
            ok(paths[1] + "/" + step.split(" ")[0], replicas(Math.max(1, count)));
            call(get(paths[1])).andExpect(data("instances.length()", count));
        }
    }

    @Test
    void rules() throws Exception {
        String b = setUp();
        // An unknown parameter name is refused.
        call(patch(b + "/parameters"), parameters("nope", "1")).andExpect(error(BAD));
        // paths[0] is already active after setUp, so activating it again is refused.
        call(post(paths[0] + "/activate"), replicas(1)).andExpect(error(BAD));
        String name = b + "/instances/" + JsonPath.<List<String>>read(body(get(paths[0])),
                "$.data.instances[?(@.master == false)].name").get(0);
        ok(name + "/stop", null);
        // A stopped non-master cannot become master; it is restarted afterwards so that other
        // tests find it running.
        call(post(name + "/switchMaster"), "{}").andExpect(error(BAD));
        ok(name + "/start", null);
    }

    private String setUp() throws Exception {
        // Runs the expensive setup only on the first call in the class; later calls only rebuild
        // the URL.
        if (paths == null) {
            List<Long> hosts = hostIds("127.0.53.1", "127.0.53.2", "127.0.53.3");
            ob = cluster("b22bin", 53);
            uploadPackage("binlog-server-1.1.0-1.el8.x86_64.rpm");
            String name = "bl" + System.nanoTime();
            // Uses hosts 2 and 3 (subList 1 to 3) and port 53100, which home relies on for the
            // server directory name.
            ok(B, JSON.writeValueAsString(Map.of("name", name, "version", "1.1.0", "hostIds", hosts.subList(1, 3),
                    "port", 53100, "password", ROOT_PASSWORD)));
            binlogId = JsonPath.<List<Integer>>read(body(get(B)), "$.data.contents[?(@.name=='" + name + "')].id")
                    .get(0);
            // Takes the repository's second and third tenants as the two tenants under test; this
            // relies on that order.
            var tn = tenants.findByObClusterId(ob);
            paths = new String[] {C + "/" + ob + "/tenants/" + tn.get(1).getId() + "/binlogService",
                C + "/" + ob + "/tenants/" + tn.get(2).getId() + "/binlogService"};
            // Two replicas, one on each host of the binlog cluster.
            ok(paths[0] + "/activate", replicas(2));
        }
        return B + "/" + binlogId;
    }

    private static Path home(String ip) {
        // Binlog server home inside the folder of the host with the given address, named after
        // port 53100.
        return hosts.folder(ip).resolve("home/admin/binlog_server_53100");
    }

    private static String parameters(String name, String value) {
        // For example ("a", "1") gives {"parameters":{"a":"1"}}.
        return "{\"parameters\":{\"" + name + "\":\"" + value + "\"}}";
    }

    private static String replicas(int count) {
        // Reads binlogId, so it only gives a valid request after setUp.
        return "{\"binlogClusterId\":" + binlogId + ",\"replicaNum\":" + count + "}";
    }

    private void ok(String url, String body) throws Exception {
        // Waits until the id that create returns reaches SUCCESSFUL.
        waitTask(create(url, body), "SUCCESSFUL");
    }

    private static void poll(Callable<Boolean> condition) throws Exception {
        // Checks every 100 ms. A condition true on the first call returns at once, and after 20
        // seconds the assertion fails with "timed out".
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}
