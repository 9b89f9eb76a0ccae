/*
 * Runs a cluster's life cycle in the fixed order set by @Order, carrying ids between methods in
 * static fields. Step 1 checks host resources and parameters, then creates the cluster kept in
 * created. Later steps read it, stop, start and restart it, change its root password, and finally
 * delete it. Steps 5 and 6 take over stubs on H3; the second becomes the primary of a new standby.
 * Step 7 makes that primary the meta cluster and expects operations on it to be refused. A method
 * run alone lacks the clusters its predecessors made.
 */
package com.veldevel.ocp.server.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;

/** ObClusterController's life-cycle jobs against stand-in hosts and clusters. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ObClusterControllerTest extends ClusterTestBase {

    /**
     * Three hosts: the created cluster uses H1 and H2, leaving H3 for the take-overs and the
     * standby.
     */
    private static final String H1 = "127.0.21.1";
    private static final String H2 = "127.0.21.2";
    private static final String H3 = "127.0.21.3";
    /**
     * A random suffix keeps names unique per run; NAME.substring(2) later serves as a partial-name
     * search.
     */
    private static final String NAME = "life" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * JDBC URL of the created cluster's server on H1, used to prove the password change and the
     * deletion.
     */
    private static final String URL = "jdbc:mariadb://" + H1 + ":2881/";
    /**
     * Id of the cluster from step 1. It is static because JUnit makes a new test instance for each
     * method.
     */
    private static long created;
    /**
     * Id of the primary taken over in step 6, needed again by step 7.
     */
    private static long primary;

    @Autowired
    private ConfigurableEnvironment environment;
    @Autowired
    private RefreshScope refreshScope;
    @Autowired
    private ObTenantRepository tenantRepository;

    @Test
    @Order(1)
    void createWithChecks() throws Exception {
        List<Long> hosts = hostIds(H1, H2, H3);
        // One CPU and 1M fit every host, so the third passes. 100000 CPUs fail even the first.
        call(post(C + "/checkServerResource"), "{\"hostIds\":" + hosts + ",\"cpuCount\":1,\"memorySize\":\"1M\"}")
                .andExpect(data("contents[2].passed", true));
        call(post(C + "/checkServerResource"), "{\"hostIds\":" + hosts + ",\"cpuCount\":100000}")
                .andExpect(data("contents[0].passed", false));
        // Of these three parameters on the first host, exactly two must be reported as failing.
        call(post(C + "/validatePerformanceParams"), "{\"hostIds\":[" + hosts.get(0) + "],\"parameters\":"
                + "{\"memory_limit\":\"4G\",\"system_memory\":\"8G\",\"cpu_count\":\"100000\"}}")
                .andExpect(data("passed", false)).andExpect(data("failedReasons", hasSize(2)));
        // z1 on H1 and z2 on H2. The empty map sets no primary, unlike createStandby, so an
        // ordinary cluster is made.
        created = createCluster(NAME, 2881, Map.of("z1", List.of(hosts.get(0)), "z2", List.of(hosts.get(1))), Map.of());
        // Right after creation the cluster is running with both zones and exactly one tenant.
        call(get(C + "/" + created)).andExpect(data("status", "RUNNING")).andExpect(data("zones", hasSize(2)))
                .andExpect(data("zones[1].servers[0].status", "RUNNING")).andExpect(data("tenantCount", 1));
    }

    @Test
    @Order(2)
    void readsAndRecords() throws Exception {
        // The name filter matches a part of the name, here from its third character on, combined
        // with a status filter.
        call(get(C).param("name", NAME.substring(2)).param("status", "RUNNING"))
                .andExpect(data("contents[0].id", created));
        call(get("/api/v2/ob/clustersView").param("name", NAME)).andExpect(data("contents[0].serverCount", 2));
        // basicInfoOnly leaves the zones out of the answer.
        call(get(C + "/" + created).param("basicInfoOnly", "true")).andExpect(jsonPath("$.data.zones").doesNotExist());
        call(get(C + "/" + created + "/summary")).andExpect(data("zoneCount", 2));
        call(get(C + "/" + created + "/topo")).andExpect(data("zones[0].servers", hasSize(1)));
        call(get(C + "/" + created + "/performance/config")).andExpect(data("memoryLimit", "0M"));
        call(get(C + "/" + created + "/charsets").param("tenantMode", "ORACLE"))
                .andExpect(data("contents", hasSize(3)));
        call(post(C + "/" + created + "/sync")).andExpect(OK);
        // Forced to UNAVAILABLE; the next sync sets the status back to RUNNING.
        call(post(C + "/" + created + "/updateStatus").param("status", "UNAVAILABLE"))
                .andExpect(data("status", "UNAVAILABLE"));
        call(post(C + "/" + created + "/sync"));
        call(get(C + "/" + created)).andExpect(data("status", "RUNNING"));
        // The tag key contains NAME so reruns don't clash. The tag is attached, then the cluster
        // is found by its tag id.
        long tag = create("/api/v2/tags", "{\"key\":\"k" + NAME + "\",\"value\":\"v\"}");
        call(post(C + "/" + created + "/tagResource"), "[{\"tagId\":" + tag + "}]").andExpect(data("tags[0].id", tag));
        call(get(C).param("tagId", String.valueOf(tag))).andExpect(data("contents", hasSize(1)));
        call(get(C + "/" + created + "/alarmSummaries")).andExpect(data("clusterName", NAME));
        call(get(C + "/alarmSummaries").param("name", NAME)).andExpect(data("contents[0].clusterId", created));
    }

    @Test
    @Order(3)
    void stopStartReadOnlyRestart() throws Exception {
        String c = C + "/" + created;
        // Unit, pool and tenant t1 are made directly over JDBC, in that order since each needs the
        // previous one. The sync then records t1 so the read-only check below can find it.
        try (Connection sys = DriverManager.getConnection(URL, "root@sys#" + NAME, ROOT_PASSWORD);
                Statement statement = sys.createStatement()) {
            statement.execute("CREATE RESOURCE UNIT u1 MAX_CPU = 1, MEMORY_SIZE = '1G'");
            statement.execute("CREATE RESOURCE POOL p1 UNIT = 'u1', UNIT_NUM = 1, ZONE_LIST = ('z1')");
            statement.execute("CREATE TENANT t1 RESOURCE_POOL_LIST = ('p1')");
        }
        call(post(c + "/sync")).andExpect(OK);
        // freezeServer is sent on this first stop only; the later stop uses the defaults.
        task(post(c + "/stop").param("freezeServer", "true"));
        call(get(c)).andExpect(data("status", "STOPPED"));
        // The global session statistics must still answer while this cluster is stopped.
        call(get(C + "/performance/sessions/statistics")).andExpect(OK);
        task(post(c + "/start"));
        task(post(c + "/stop"));
        task(post(c + "/startInReadOnly"));
        // A read-only start must mark t1 as read-only in the stored tenant records.
        assertTrue(tenantRepository.findByObClusterId(created).stream().anyMatch(t -> t.getName().equals("t1")
                && t.getReadonly()));
        // A rolling restart must leave the cluster RUNNING again.
        task(post(c + "/restart"), "{\"rolling\":true}");
        call(get(c)).andExpect(data("status", "RUNNING"));
    }

    @Test
    @Order(4)
    void changeRootPassword() throws Exception {
        // Afterwards the old password must fail and the new one connect; step 9 relies on the new
        // one.
        call(post(C + "/" + created + "/changePassword"), "{\"newPassword\":\"New@Pass12\"}").andExpect(OK);
        assertThrows(SQLException.class, () -> DriverManager.getConnection(URL, "root@sys#" + NAME, ROOT_PASSWORD));
        DriverManager.getConnection(URL, "root@sys#" + NAME, "New@Pass12").close();
    }

    @Test
    @Order(5)
    void takeOverSyncTryConnectMoveOutImportDelete() throws Exception {
        // Index 2 is H3's host id, which the pre-check must report for the stub's server.
        long host = hostIds(H1, H2, H3).get(2);
        String name = "over" + NAME;
        startStub(name, 21, H3 + ":2881:2882:zone1");
        call(post(C + "/takeOverPreCheck"), takeOverBody(H3, 2881, ROOT_PASSWORD)).andExpect(data("clusterName", name))
                .andExpect(data("servers[0].hostId", host)).andExpect(data("passed", true));
        long id = takeOver("takeOver", name, H3, 2881);
        call(post(C + "/" + id + "/sync").param("force", "true")).andExpect(OK);
        call(post(C + "/" + id + "/tryConnect")).andExpect(data("tenants[0].connected", true))
                .andExpect(data("servers[0].connected", true));
        // Move-out drops the cluster from management, so it reads 404. Importing it again yields a
        // new id, which is then deleted and afterwards refused as OB_CLUSTER_NOT_FOUND.
        task(post(C + "/" + id + "/moveOut"), "{}");
        call(get(C + "/" + id)).andExpect(NOT_FOUND);
        id = takeOver("import", name, H3, 2881);
        task(delete(C + "/" + id));
        refused(get(C + "/" + id), null, "OB_CLUSTER_NOT_FOUND");
    }

    @Test
    @Order(6)
    void createStandby() throws Exception {
        long host = hostIds(H1, H2, H3).get(2);
        // This stub listens on other ports than step 5's stub on the same host.
        startStub("prim" + NAME, 23, H3 + ":2901:2902:zone1");
        primary = takeOver("takeOver", "prim" + NAME, H3, 2901);
        // The standby sits on H3 at port 2911. clusterId and the primary's sys password in the
        // extra map make create build a standby of primary.
        long standby = createCluster("sb" + NAME, 2911, Map.of("z1", List.of(host)), Map.of("clusterId", primary,
                "rootSysPassword", ROOT_PASSWORD));
        call(get(C + "/" + standby)).andExpect(data("type", "STANDBY")).andExpect(data("primaryClusterId", primary));
    }

    @Test
    @Order(7)
    void metaClusterIsRestricted() throws Exception {
        // Puts ocp.meta.cluster.name first among the property sources and refreshes the
        // propertyManager bean, so the primary is now the meta cluster.
        environment.getPropertySources().addFirst(new MapPropertySource("meta", Map.of("ocp.meta.cluster.name",
                "prim" + NAME)));
        refreshScope.refresh("propertyManager");
        call(post(C + "/metaCluster")).andExpect(data("clusterId", primary));
        // Stopping the meta cluster is forbidden with OB_CLUSTER_OPS_RESTRICTED, and so is
        // starting one of its servers.
        call(post(C + "/" + primary + "/stop")).andExpect(FORBIDDEN)
                .andExpect(error("OB_CLUSTER_OPS_RESTRICTED"));
        call(post(C + "/" + primary + "/servers/1/start")).andExpect(FORBIDDEN);
    }

    @Test
    @Order(8)
    void rulesRefuse() throws Exception {
        call(get(C + "/987654321")).andExpect(NOT_FOUND);
        // A wrong root password fails the sign-in during the pre-check.
        call(post(C + "/takeOverPreCheck"), takeOverBody(H1, 2881, "Wrong@Pass1")).andExpect(BAD_REQUEST)
                .andExpect(error("OB_CLUSTER_SIGN_IN_FAILED"));
        // created is running after step 3, so start is refused on its status.
        call(post(C + "/" + created + "/start")).andExpect(error("OB_CLUSTER_STATUS_INVALID"));
        // NAME is already used by created, so this create conflicts.
        call(post(C), "{\"name\":\"" + NAME + "\",\"obClusterId\":1,\"rpmName\":\"" + RPM + "\",\"zones\":[{"
                + "\"name\":\"z\",\"hostIds\":[1]}],\"primaryClusterInfo\":{}}").andExpect(CONFLICT);
        // status/analyze answers asynchronously; asyncDispatch completes the request so its final
        // 400 can be checked.
        mvc.perform(asyncDispatch(call(post(C + "/" + created + "/status/analyze"), "{}").andReturn()))
                .andExpect(BAD_REQUEST);
    }

    @Test
    @Order(9)
    void deleteCreated() throws Exception {
        // After the delete, even the new password no longer connects.
        task(delete(C + "/" + created));
        assertThrows(SQLException.class, () -> DriverManager.getConnection(URL, "root@sys#" + NAME, "New@Pass12"));
    }
}
