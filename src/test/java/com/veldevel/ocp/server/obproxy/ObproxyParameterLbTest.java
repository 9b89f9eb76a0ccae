/*
 * Covers the settings of one proxy cluster on two hosts: runtime parameters and their history,
 * parameter templates, external load balancer instances, client-side load-balance apps and CPU
 * core binding. Tests run in OrderAnnotation order and share the static cluster id and first
 * server id set by parameters. The last test deletes the cluster. Checks read live proxy config
 * through a proxysys JDBC connection or through a load balancer stub, not only through the API.
 */
package com.veldevel.ocp.server.obproxy;

import com.veldevel.ocp.obproxyops.ObproxyServersSubtask;
import com.veldevel.ocp.server.cluster.ClusterTestBase;
import com.veldevel.stubs.lb.LoadBalancerStub;

import java.util.UUID;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Proxy parameters and templates, load balancers, client-side load-balance apps and CPU binding of a cluster. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ObproxyParameterLbTest extends ClusterTestBase {

    private static final String O = "/api/v2/obproxy";
    private static final String NAME = "pp" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * SQL port of both proxies, which proxy uses to connect; the export port is PORT + 1.
     */
    private static final int PORT = 57883;
    private static long id;
    /**
     * Id of the cluster's first server, used for refresh, offline/online and unbinding.
     */
    private static long server;

    /**
     * Gives a JDBC connection as proxysys to a proxy, so tests can read the config the proxy is
     * really running.
     */
    @Autowired
    private ObproxyServersSubtask proxies;

    @Test
    @Order(1)
    void parameters() throws Exception {
        var hosts = hostIds("127.0.57.1", "127.0.57.2", "127.0.57.3");
        uploadPackage("obproxy-4.2.1-1.el8.x86_64.rpm");
        // No proxyro password is sent here, unlike in the other proxy tests.
        task(post(O + "/clusters"), "{\"name\":\"" + NAME + "\",\"version\":\"4.2.1\",\"hostIds\":[" + hosts.get(1)
                + "," + hosts.get(2) + "],\"sqlPort\":" + PORT + ",\"exportPort\":" + (PORT + 1)
                + ",\"password\":\"Proxy@123\",\"obClusterIds\":[" + cluster("ob" + NAME, 57) + "]}");
        id = id(get(O + "/clusters?name=" + NAME), "$.data.contents[0].id");
        server = id(get(c("")), "$.data.obproxyServers[0].id");
        get(O + "/parameterInfo?name=work_thread_num").andExpect(data("contents[0].needReboot", true));
        task(post(c("/setParameters")), "[{\"name\":\"client_max_connections\",\"value\":\"100\"},"
                + "{\"name\":\"proxy_idc_name\",\"value\":\"z1\"}]");
        // The new value shows on the third host as well, so setParameters reaches every server and
        // not just one.
        assertEquals("100", proxy("127.0.57.3"));
        get(c("/parameters")).andExpect(data("contents.length()", 2));
        get(c("/parameters/history?operator=admin&name=proxy_idc_name")).andExpect(data("contents[0].newValue", "z1"));
        task(post(c("/deleteParameters")), "[{\"name\":\"client_max_connections\"}]");
        // After the delete, the second host reports 8192 and no longer 100.
        assertEquals("8192", proxy("127.0.57.2"));
        task(post(c("/servers/refreshParameters")), "{\"obproxyServerIds\":[" + server + "]}");
        // An empty rootservice_list is refused with COMMON_ILLEGAL_ARGUMENT.
        refused(post(c("/setParameters")), "[{\"name\":\"rootservice_list\",\"value\":\"\"}]",
                "COMMON_ILLEGAL_ARGUMENT");
    }

    @Test
    @Order(2)
    void templates() throws Exception {
        String t = O + "/clusters/parameterTemplates";
        long template = id(call(post(t), "{\"name\":\"" + NAME + "\",\"parameters\":{\"a\":\"1\"}}"), "$.data.id");
        // PUT sends the whole template with parameter a changed from 1 to 2.
        call(put(t + "/" + template), "{\"name\":\"" + NAME + "\",\"parameters\":{\"a\":\"2\"}}");
        get(t + "?name=" + NAME.substring(2)).andExpect(data("contents[0].parameters.a", "2"));
        // The exported file is fed back to parseFile, and the parsed name must match the template
        // name.
        parse(t + "/parseFile", t + "/" + template + "/export").andExpect(data("name", NAME));
        call(delete(t + "/" + template));
        // The class's own get runs the call, so the raw builder is taken from
        // MockMvcRequestBuilders for refused.
        refused(MockMvcRequestBuilders.get(t + "/" + template), null, "COMMON_NOT_FOUND");
    }

    @Test
    @Order(3)
    void loadBalancers() throws Exception {
        // try-with-resources closes the load balancer stub even when an assertion fails.
        try (LoadBalancerStub lb = new LoadBalancerStub(0, "lb", "Lb@123")) {
            // Left open after the endpoint so each call can finish it: the create adds "passwd",
            // and the patch closes it and adds "name":"n".
            String config = "{\"factoryName\":\"OBLB\",\"config\":{\"user\":\"lb\",\"endpoint\":\"" + lb.getEndpoint();
            long service = id(call(post(O + "/lb/service"), config + "\",\"passwd\":\"Lb@123\"}}"), "$.data.id");
            call(patch(O + "/lb/service/" + service), config + "\"},\"name\":\"n\"}");
            get(O + "/lb/service?factoryName=OBLB").andExpect(data("contents[?(@.id == " + service + ")].name", "n"));
            task(post(O + "/" + id + "/lb/instance"), "{\"lbServiceId\":" + service + ",\"name\":\"i1\"}");
            // Backend of load balancer instance 1 for the second host at PORT; its weight is 100
            // while the server is online and 0 while it is offline.
            String backend = "/oblb/v1/instances/1/backends/127.0.57.2:" + PORT;
            assertEquals(100, lb.get(backend).path("weight").asInt());
            call(post(c("/servers/offline")), "{\"obproxyServerIds\":[" + server + "]}");
            assertEquals(0, lb.get(backend).path("weight").asInt());
            call(post(c("/obproxies/" + server + "/online")));
            assertEquals(100, lb.get(backend).path("weight").asInt());
            parse(c("/lb/instance/parseFile"), c("/lb/instance/export")).andExpect(data("contents[0].name", "i1"));
            long instance = id(get(O + "/" + id + "/lb/instance"), "$.data.contents[0].id");
            call(delete(O + "/" + id + "/lb/instance/" + instance));
            // Deleting the instance removes the backend, so the stub returns null for it.
            assertNull(lb.get(backend));
        }
    }

    @Test
    @Order(4)
    void loadBalanceApps() throws Exception {
        long app = id(call(post(c("/loadBalanceApps")), "{\"name\":\"" + NAME + "\"}"), "$.data.id");
        call(put(c("/loadBalanceApps/" + app)), "{\"settings\":\"s\"}");
        get(O + "/loadBalanceApps").andExpect(data("contents[?(@.id == " + app + ")].settings", "s"));
        get(O + "/loadBalanceInfo?appName=" + NAME).andExpect(data("proxies[1].weight", 100));
        call(delete(c("/loadBalanceApps/" + app)));
    }

    @Test
    @Order(5)
    void cpuBinding() throws Exception {
        task(post(c("/cpuCoreBindConfig")), "{\"cpuCores\":\"0\"}");
        // A config already exists after the first POST, so a second POST is refused and changes go
        // through PATCH.
        refused(post(c("/cpuCoreBindConfig")), "{\"cpuCores\":\"0\"}", "COMMON_ILLEGAL_ARGUMENT");
        task(patch(c("/cpuCoreBindConfig")), "{\"cpuCores\":\"0-0\"}");
        get(c("/cpuCoreBindConfig")).andExpect(data("serverIds.length()", 2));
        call(post(c("/servers/batchSwitchBindCoreState")), "{\"serverIds\":[" + server + "],\"bind\":false}");
        get(c("/serverBindCoreState")).andExpect(data("contents[0].state", "UNBOUND"))
                .andExpect(data("contents[1].state", "BOUND"));
        // Deletes the cluster at the end, as the last of the ordered tests.
        task(delete(c("")));
    }

    /**
     * Logs in as proxysys with the creation password and returns the value of the first SHOW
     * PROXYCONFIG row; get(0) throws if the proxy returns no row.
     */
    private String proxy(String ip) {
        return proxies.proxysys(ip, PORT, "Proxy@123").queryForList("SHOW PROXYCONFIG LIKE 'client_max_connections'")
                .get(0).get("value").toString();
    }

    /**
     * Round trip: POSTs to the export URL, takes the raw response bytes and uploads them as the
     * multipart part "file" to the parse URL.
     */
    private ResultActions parse(String parse, String export) throws Exception {
        byte[] file = call(post(export)).andReturn().getResponse().getContentAsByteArray();
        return call(multipart(parse).file(new MockMultipartFile("file", file)));
    }

    /**
     * Unlike the inherited get, which only builds a request, this one also runs it.
     */
    private ResultActions get(String url) throws Exception {
        return call(MockMvcRequestBuilders.get(url));
    }

    /**
     * With id 9, c("/parameters") gives "/api/v2/obproxy/clusters/9/parameters".
     */
    private static String c(String path) {
        return O + "/clusters/" + id + path;
    }
}
