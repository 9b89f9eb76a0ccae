/*
 * Covers one proxy cluster that links to two database clusters. The first test creates the cluster
 * with one link, checks links with a right and a wrong password, then adds and removes the second
 * link, checking each change by connecting through the proxy. Later tests rotate passwords, turn
 * SSL on and off, analyze status and move the cluster out of management. The tests share the
 * static id and run in OrderAnnotation order. The proxysys password Proxy@456 set in
 * rotatePasswords is the one moveOut logs in with.
 */
package com.veldevel.ocp.server.obproxy;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.server.cluster.ClusterTestBase;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.UUID;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;

import static com.veldevel.ocp.server.certificate.CertificateControllerTest.group;
import static com.veldevel.ocp.server.certificate.CertificateControllerTest.keyPair;
import static com.veldevel.ocp.server.certificate.CertificateControllerTest.pem;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A proxy cluster's links, passwords, SSL, status analysis and move-out, on stand-in hosts and clusters. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ObproxyLinkTest extends ClusterTestBase {

    /**
     * The two database clusters are named "a" and "b" plus this value, so each run gets its own
     * names.
     */
    private static final String NAME = "pl" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Points at the proxy on the second address given to hostIds, at the sqlPort in the creation
     * body.
     */
    private static final String URL = "jdbc:mariadb://127.0.56.2:56883/";
    /**
     * The trailing slash lets file names such as "ssl/server-key.pem" be appended directly.
     */
    private static final String HOME = "/home/admin/obproxy_56883/";
    /**
     * Static so that the later tests, each run on a new instance, can reach the cluster made in
     * test 1.
     */
    private static long id;

    @Autowired
    private HostAgentClient agent;

    @Test
    @Order(1)
    void linkCheckAddAndUnlink() throws Exception {
        var hosts = hostIds("127.0.56.1", "127.0.56.2", "127.0.56.4");
        long ob = cluster("a" + NAME, 56);
        startStub("b" + NAME, 56002, "127.0.56.4:56991:56992:z1");
        long ob2 = takeOver("takeOver", "b" + NAME, "127.0.56.4", 56991);
        uploadPackage("obproxy-4.2.1-1.el8.x86_64.rpm");
        task(post("/api/v2/obproxy/clusters"), "{\"name\":\"" + NAME + "\",\"version\":\"4.2.1\",\"hostIds\":["
                + hosts.get(1) + "],\"sqlPort\":56883,\"exportPort\":56884,\"password\":\"Proxy@123\","
                + "\"proxyroPassword\":\"" + ROOT_PASSWORD + "\",\"obClusterIds\":[" + ob + "]}");
        id = id(call(get("/api/v2/obproxy/clusters").param("name", NAME)), "$.data.contents[0].id");
        // %s is filled with the proxyro password; both database clusters are checked in one
        // request.
        String check = "{\"proxyroPassword\":\"%s\",\"obClusterIds\":[" + ob + "," + ob2 + "]}";
        call(post("/api/v2/obproxy/clusters/checkObLinks"), String.format(check, ROOT_PASSWORD))
                .andExpect(data("passed", true)).andExpect(data("obproxyClusters[0].id", ob));
        call(post(c("/checkObLinks")), String.format(check, "Wrong@123")).andExpect(data("passed", false));
        task(post("/api/v2/obproxy/obLinks/batchAdd"), "{\"obproxyClusterIds\":[" + id + "],\"obLinks\":[{"
                + "\"obClusterId\":" + ob2 + "}]}");
        // This login to cluster b only works once the link is added; after the unlink the same
        // call throws SQLException.
        DriverManager.getConnection(URL, "root@sys#b" + NAME, ROOT_PASSWORD).close();
        // The relation map is keyed by database cluster name, and under cluster b it lists this
        // proxy cluster.
        call(get(c("/relations")))
                .andExpect(jsonPath("$.data.obproxyClustersByObCluster.b" + NAME + "[0]").value(NAME));
        call(get(c("/binlogService"))).andExpect(jsonPath("$.data.contents").isEmpty());
        call(delete(c("/obLinks/b" + NAME)));
        assertThrows(SQLException.class, () -> DriverManager.getConnection(URL, "root@sys#b" + NAME, ROOT_PASSWORD));
    }

    @Test
    @Order(2)
    void rotatePasswords() throws Exception {
        task(post(c("/changePassword")), "{\"newPassword\":\"Proxy@456\"}");
        // A login as root@proxysys with the new password shows the change reached the running
        // proxy.
        DriverManager.getConnection(URL, "root@proxysys", "Proxy@456").close();
        call(post(c("/changeProxyroPassword")), "{\"proxyroPassword\":\"short\"}")
                .andExpect(error("OB_TENANT_PASSWORD_INVALID"));
        task(post(c("/changeProxyroPassword")), "{\"proxyroPassword\":\"Proxyro@456\"}");
        DriverManager.getConnection("jdbc:mariadb://127.0.56.1:56881/", "proxyro@sys#a" + NAME, "Proxyro@456").close();
        // The reply names the proxy clusters that use cluster a's proxyro password; here that is
        // only this one.
        call(post("/api/v2/odp/client/updateLocalOdpProxyroPasswd"), "{\"obClusterName\":\"a" + NAME
                + "\",\"proxyroPassword\":\"Proxyro@456\"}").andExpect(jsonPath("$.obproxyClusterNames[0]")
                .value(NAME));
    }

    @Test
    @Order(3)
    void sslOnUpdateOff() throws Exception {
        // The server key pair goes into the certificate group, and its private key is what the
        // proxy host must then hold.
        var server = keyPair();
        String key = pem(server.getPrivate());
        String body = "{\"certificateGroupId\":" + id(call(group("ssl-" + NAME, keyPair(), server)), "$.data.id") + "}";
        task(post(c("/enableSSL")), body);
        // Enabling SSL writes the server's private key as PEM under the proxy home, and the config
        // flag turns client SSL on.
        assertEquals(key, agent.readFile("127.0.56.2", HOME + "ssl/server-key.pem"));
        assertTrue(agent.readFile("127.0.56.2", HOME + "conf/obproxy.json").contains("enable_client_ssl\":\"true"));
        // Enabling SSL a second time is refused while it is on, so the update step has to use its
        // own endpoint.
        refused(post(c("/enableSSL")), body, "OB_SSL_ALREADY_ENABLED");
        task(post(c("/updateSSLCertificates")), body);
        task(post(c("/disableSSL")), null);
        // After SSL is disabled, readFile returns null for the key file.
        assertEquals(null, agent.readFile("127.0.56.2", HOME + "ssl/server-key.pem"));
    }

    @Test
    @Order(4)
    void analyzeStatus() throws Exception {
        String answer = analysis(c("/status/analyze"));
        assertTrue(answer.contains("127.0.56.2:56883 of Proxy cluster " + NAME + " is RUNNING"), answer);
    }

    @Test
    @Order(5)
    void moveOut() throws Exception {
        // An empty body asks for the cluster to be moved out with default options.
        call(post(c("/moveOutPreCheck")), "{}").andExpect(data("status", "PASSED"));
        task(post(c("/moveOut")), "{}");
        // After the move-out the cluster is gone from the API, but the proxy still takes the
        // Proxy@456 login, so its process keeps running.
        call(get(c(""))).andExpect(NOT_FOUND);
        DriverManager.getConnection(URL, "root@proxysys", "Proxy@456").close();
    }

    /**
     * Builds the path for this cluster from the static id, e.g. id 5 gives
     * "/api/v2/obproxy/clusters/5/moveOut".
     */
    private static String c(String path) {
        return "/api/v2/obproxy/clusters/" + id + path;
    }
}
