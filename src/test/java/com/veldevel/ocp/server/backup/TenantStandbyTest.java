package com.veldevel.ocp.server.backup;

import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.server.cluster.ClusterTestBase;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Standby tenants across two stand-in clusters: t1 (rows, backed up) on s21a, its standbys s1 and s2 on s21b;
 * relations, log transport, switchover and back, settings, failover, disconnect; then the rules.
 */
class TenantStandbyTest extends ClusterTestBase {

    private static final String NAMES = "$.data.contents[*].tenantName";
    private static long a;
    private static long b;
    private static long t1;

    @Autowired
    private SystemRootObOperatorFactory operators;
    @Autowired
    private ObTenantRepository tenants;

    @Test
    void standbys() throws Exception {
        setUp();
        long s1 = standby("s1", "Ro@Pass12");
        long s2 = standby("s2", "Ro@Pass12");
        String t = C + "/" + b + "/tenants/";
        String p = C + "/" + a + "/tenants/" + t1;
        assertEquals(List.of("1a"), rows(s1));
        call(get(t + s2 + "/standbyRelationTopo"), null).andExpect(jsonPath(NAMES, contains("t1", "s1", "s2")));
        call(get(t + s1 + "/siblingTenants"), null).andExpect(jsonPath(NAMES, contains("s2")));
        call(post(t + s1 + "/suspendLogTransport"), null);
        operators.createTenantObOperator(t1).execute("INSERT INTO d.r VALUES (2, 'b')");
        assertEquals(List.of("1a"), rows(s1));
        call(post(t + "startLogTransport"), "{\"tenantId\":" + s1 + "}");
        assertEquals(List.of("1a", "2b"), rows(s1));
        String s1Standby = "{\"standbyTenantId\":" + s1 + "}";
        call(post(p + "/switchoverPreCheck"), s1Standby).andExpect(jsonPath("$.data.passed").value(true));
        task(post(p + "/switchover"), s1Standby);
        operators.createTenantObOperator(s1).execute("INSERT INTO d.r VALUES (3, 'c')");
        assertEquals(List.of("1a", "2b", "3c"), rows(t1));
        String back = "{\"tenantParamList\":[{\"primaryTenantId\":" + s1 + ",\"standbyTenantId\":" + t1 + "}]}";
        waitTask(id(call(post(t + "switchover"), back), "$.data.contents[0].id"), "SUCCESSFUL");
        task(post(t + s2 + "/modifyRecoveryDelay"), "{\"recoveryDelay\":5}");
        task(post(p + "/modifyProtectionMode"), "{\"protectionMode\":\"MAXIMUM_AVAILABILITY\"}");
        call(get(p + "/listRelationTenants"), null).andExpect(jsonPath(NAMES, contains("s1", "s2")))
                .andExpect(jsonPath("$.data.contents[1].recoveryDelay").value(5));
        call(get(t + s1 + "/standbyRelationTopo"), null).andExpect(jsonPath("$.data.contents[0].protectionMode")
                .value("MAXIMUM_AVAILABILITY"));
        task(post(t + s2 + "/failover"), null);
        call(post(t + s1 + "/disconnectStandbyTenantPreCheck"), null).andExpect(jsonPath("$.data.passed")
                .value(true));
        task(post(t + s1 + "/disconnectStandbyTenant"), null);
        call(get(C + "/" + b + "/listAllRelationTenants"), null).andExpect(jsonPath("$.data.contents").isEmpty());
    }

    @Test
    void rules() throws Exception {
        setUp();
        call(post(C + "/" + b + "/tenants/createStandbyTenant"), body("s3", "weak")).andExpect(jsonPath(
                "$.error.code").value("OB_TENANT_PASSWORD_INVALID"));
        String p = C + "/" + a + "/tenants/" + t1;
        call(post(p + "/failoverPreCheck"), null).andExpect(jsonPath("$.data.passed").value(false));
        call(post(p + "/switchover"), "{\"standbyTenantId\":" + t1 + "}").andExpect(jsonPath("$.error.code")
                .value("COMMON_ILLEGAL_ARGUMENT"));
    }

    /** Once: clusters s21a and s21b, t1 on s21a with d.r (1, 'a'), backed up by its strategy's FILE storage. */
    private void setUp() throws Exception {
        if (t1 == 0) {
            hostIds("127.0.50.1", "127.0.50.2");
            startStub("s21a", 50001, "127.0.50.1:50881:50882:z1");
            startStub("s21b", 50002, "127.0.50.2:50881:50882:z1");
            a = takeOver("takeOver", "s21a", "127.0.50.1", 50881);
            b = takeOver("takeOver", "s21b", "127.0.50.2", 50881);
            var sys = operators.createObOperator(a);
            sys.execute("CREATE RESOURCE UNIT u MAX_CPU = 1, MEMORY_SIZE = '1G'");
            sys.execute("CREATE RESOURCE POOL p UNIT = 'u', UNIT_NUM = 1, ZONE_LIST = ('z1')");
            sys.execute("CREATE TENANT t1 RESOURCE_POOL_LIST = ('p')");
            call(post(C + "/" + a + "/sync"), null);
            t1 = tenants.findByObClusterId(a).get(1).getId();
            var t = operators.createTenantObOperator(t1);
            t.execute("CREATE DATABASE d");
            t.execute("CREATE TABLE d.r (id INT PRIMARY KEY, v VARCHAR(9))");
            t.execute("INSERT INTO d.r VALUES (1, 'a')");
            String path = C + "/" + a + "/tenants/" + t1 + "/backup/";
            call(post(path + "config/backupStrategy"), "{\"backupMode\":\"PHYSICAL_BACKUP\",\"obBackupStorageConfig\""
                    + ":{\"obBackupStorageBaseInfo\":{\"storageType\":\"FILE\",\"path\":\"" + Files.createTempDirectory(
                            "s21") + "\"},\"logStorageMode\":\"SAME_AS_DATA\"}}");
            call(post(path + "backupNow"), "{\"obBackupObject\":{\"clusterId\":" + a + ",\"tenantId\":" + t1 + "}}");
        }
    }

    /** Creates a standby of t1 on s21b; its id. */
    private long standby(String name, String password) throws Exception {
        task(post(C + "/" + b + "/tenants/createStandbyTenant"), body(name, password));
        return tenants.findByObClusterId(b).stream().filter(t -> t.getName().equals(name)).findFirst().orElseThrow()
                .getId();
    }

    private static String body(String name, String password) {
        return "{\"primaryTenantId\":" + t1 + ",\"tenantName\":\"" + name + "\",\"standbyROPassword\":\"" + password
                + "\"}";
    }

    private void task(MockHttpServletRequestBuilder request, String body) throws Exception {
        waitTask(id(call(request, body), "$.data.id"), "SUCCESSFUL");
    }

    private List<String> rows(long tenantId) {
        return operators.createTenantObOperator(tenantId).query("SELECT CONCAT(id, v) FROM d.r ORDER BY id",
                String.class);
    }
}
