package com.veldevel.ocp.server.binlog;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.binlog.internal.BinlogServerClient;
import com.veldevel.ocp.core.metadb.repo.binlog.repository.BinlogServerRepository;
import com.veldevel.ocp.server.cluster.ClusterTestBase;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/** Binlog parameters, templates, instances and tenants' binlog services on a binlog cluster of two hosts. */
class BinlogInstanceTest extends ClusterTestBase {

    private static final String B = "/api/v2/binlog/clusters";
    private static final String BAD = "COMMON_ILLEGAL_ARGUMENT";
    private static long binlogId;
    private static long ob;
    private static String[] paths;

    @Autowired
    private BinlogServerRepository servers;
    @Autowired
    private BinlogServerClient client;

    @Test
    void templates() throws Exception {
        String t = B + "/parameterTemplates";
        String body = "{\"name\":\"bt%d\",\"description\":\"%s\",\"parameters\":{\"binlog_checksum\":\"NONE\"}}";
        long id = create(t, body.formatted(System.nanoTime(), "a"));
        call(put(t + "/" + id), body.formatted(id, "b")).andExpect(jsonPath("$.data.description").value("b"));
        call(get(t).param("name", "bt" + id), null).andExpect(jsonPath("$.data.contents[*].id", contains((int) id)));
        byte[] file = call(post(t + "/" + id + "/export"), null).andReturn().getResponse().getContentAsByteArray();
        mvc.perform(multipart(t + "/parseFile").file(new MockMultipartFile("file", file)).session(adminSession()))
                .andExpect(jsonPath("$.data.name").value("bt" + id))
                .andExpect(jsonPath("$.data.parameters.binlog_checksum").value("NONE"));
        call(delete(t + "/" + id), null);
        call(get(t + "/" + id), null).andExpect(jsonPath("$.error.code").value("COMMON_NOT_FOUND"));
    }

    @Test
    void clusterParameters() throws Exception {
        String b = setUp();
        call(get(B + "/parameterInfo").param("version", "1.0.0"), null)
                .andExpect(jsonPath("$.data.contents.length()").value(2));
        call(patch(b + "/parameters"), "{\"parameters\":{\"binlog_expire_logs_seconds\":\"3600\"}}");
        call(get(b + "/parameters"), null).andExpect(jsonPath("$.data.contents[?(@.value=='3600')].name")
                .value("binlog_expire_logs_seconds"));
        assertEquals("3600", client.get(servers.findByClusterIdOrderById(binlogId).get(1), ROOT_PASSWORD,
                "/api/v1/parameters").path("binlog_expire_logs_seconds").asText());
    }

    @Test
    void instances() throws Exception {
        String i = setUp() + "/instances/";
        call(get(C + "/" + ob + "/tenants/binlogService"), null).andExpect(jsonPath("$.data.contents.length()")
                .value(2));
        List<Map<String, Object>> pair = JsonPath.read(body(get(paths[0])), "$.data.instances");
        var master = pair.get(pair.get(0).get("master").equals(true) ? 0 : 1);
        var other = pair.get(pair.get(0) == master ? 1 : 0);
        String name = i + other.get("name");
        var sql = operators.createTenantObOperator(tenants.nullSafeGet(Long.valueOf(paths[0].split("/")[7])));
        sql.execute("CREATE DATABASE bd");
        sql.execute("CREATE TABLE bd.r (id INT)");
        sql.execute("INSERT INTO bd.r VALUES (42)");
        Path file = hosts.folder((String) master.get("ip")).resolve("home/admin/binlog_server_53100/instances/"
                + master.get("name") + "/data/binlog.000001");
        poll(() -> Files.exists(file) && Files.readString(file).contains("INSERT INTO bd.r VALUES (42)"));
        for (String action : new String[] {"/stop", "/start", "/restart"}) {
            waitTask(create(name + action, null), "SUCCESSFUL");
        }
        call(get(name), null).andExpect(jsonPath("$.data.status").value("RUNNING"));
        waitTask(create(name + "/switchMaster", "{\"force\":true}"), "SUCCESSFUL");
        call(get(i + master.get("name")), null).andExpect(jsonPath("$.data.master").value(false));
        call(post(name + "/throttle"), "{\"rps\":5,\"bps\":1000}");
        call(get(name + "/throttle"), null).andExpect(jsonPath("$.data.rps").value(5));
        try (Socket socket = new Socket((String) other.get("ip"), (Integer) other.get("port"))) {
            poll(() -> body(get(name + "/dumps")).contains("clientAddress"));
            call(delete(name + "/dumps/" + JsonPath.read(body(get(name + "/dumps")), "$.data.contents[0].id")), null);
            socket.setSoTimeout(20000);
            while (socket.getInputStream().read() != -1) {
                continue;
            }
        }
        call(patch(name + "/parameters"), "{\"parameters\":{\"binlog_max_file_size\":\"2048\"}}");
        call(get(name + "/parameters"), null).andExpect(jsonPath("$.data.contents[?(@.level=='INSTANCE')].value",
                contains("2048")));
    }

    @Test
    void tenantBinlogService() throws Exception {
        setUp();
        call(post(paths[1] + "/activePreCheck"), "{\"binlogClusterId\":" + binlogId + "}")
                .andExpect(jsonPath("$.data.passed").value(true));
        String[] steps = {"activate", "modify", "modify", "deactivate"};
        int[] replicas = {1, 2, 1, 0};
        for (int n = 0; n < steps.length; n++) {
            waitTask(create(paths[1] + "/" + steps[n], "{\"binlogClusterId\":" + binlogId + ",\"replicaNum\":"
                    + Math.max(1, replicas[n]) + "}"), "SUCCESSFUL");
            call(get(paths[1]), null).andExpect(jsonPath("$.data.instances.length()").value(replicas[n]));
        }
    }

    @Test
    void rules() throws Exception {
        String b = setUp();
        for (String bad : new String[] {"\"nope\":\"1\"", "\"binlog_max_file_size\":\"big\""}) {
            call(patch(b + "/parameters"), "{\"parameters\":{" + bad + "}}").andExpect(jsonPath("$.error.code")
                    .value(BAD));
        }
        call(post(paths[0] + "/activate"), "{\"binlogClusterId\":" + binlogId + ",\"replicaNum\":1}")
                .andExpect(jsonPath("$.error.code").value(BAD));
        String name = b + "/instances/" + JsonPath.<List<String>>read(body(get(paths[0])),
                "$.data.instances[?(!@.master)].name").get(0);
        waitTask(create(name + "/stop", null), "SUCCESSFUL");
        call(post(name + "/switchMaster"), "{}").andExpect(jsonPath("$.error.code").value(BAD));
        waitTask(create(name + "/start", null), "SUCCESSFUL");
    }

    /** Once: a binlog cluster on 127.0.53.2 and .3, and t1's binlog service on it with 2 replicas; its path. */
    private String setUp() throws Exception {
        if (paths == null) {
            ob = cluster("b22bin", 53);
            uploadPackage("binlog-server-1.1.0-1.el8.x86_64.rpm");
            String name = "bl" + System.nanoTime();
            waitTask(create(B, JSON.writeValueAsString(Map.of("name", name, "version", "1.1.0", "hostIds",
                    hostIds("127.0.53.2", "127.0.53.3"), "port", 53100, "password", ROOT_PASSWORD))), "SUCCESSFUL");
            binlogId = JsonPath.<List<Integer>>read(body(get(B)), "$.data.contents[?(@.name=='" + name + "')].id")
                    .get(0);
            var tn = tenants.findByObClusterId(ob);
            paths = new String[] {C + "/" + ob + "/tenants/" + tn.get(1).getId() + "/binlogService",
                C + "/" + ob + "/tenants/" + tn.get(2).getId() + "/binlogService"};
            waitTask(create(paths[0] + "/activate", "{\"binlogClusterId\":" + binlogId + ",\"replicaNum\":2}"),
                    "SUCCESSFUL");
        }
        return B + "/" + binlogId;
    }

    private String body(MockHttpServletRequestBuilder request) throws Exception {
        return call(request, null).andReturn().getResponse().getContentAsString();
    }

    /** Polls until the condition holds, for at most 20 s. */
    private static void poll(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}
